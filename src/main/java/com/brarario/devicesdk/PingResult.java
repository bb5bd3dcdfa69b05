/*
 * Holds one ping run's packet counts, per-probe round-trip times and their min, max and average,
 * from which the loss rate is derived.
 */
package com.brarario.devicesdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Ping结果
 * 保存发送/接收包数、每次检测的延迟和延迟统计（毫秒）
 */
public class PingResult {

    // 发送的包数
    public int packetsSent;
    // 收到回复的包数
    public int packetsReceived;
    // 每次检测的延迟，按顺序保存，丢失的包为-1
    public List<Long> rtts = new ArrayList<>();
    // 最小延迟，从Long.MAX_VALUE开始，第一次回复即取其值
    public long minRtt = Long.MAX_VALUE;
    // 最大延迟
    public long maxRtt = 0;
    // 平均延迟
    public long avgRtt;

    /**
     * 获取丢包率
     * @return 未收到回复的包占发送包数的百分比（整数）
     */
    public int getLossRate() {
        // Integer division truncates, so 1 lost of 3 gives 33; zero packets sent throws
        // ArithmeticException.
        return (packetsSent - packetsReceived) * 100 / packetsSent;
    }
}
