/*
 * Runnable that wraps its path in a File and passes it to execute on a new jw.
 */
package com.hy.trading

import java.io.File

import sh.sh.sh.sh.sh.jw

class SelectedImageRunnable(private val path: String) : Runnable {

    override fun run() {
        val file = File(path)

        jw(ImageCallback()).execute(file)

    }
}
