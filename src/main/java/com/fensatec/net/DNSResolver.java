/*
 * Resolves a host name to IPv4 addresses by sending a hand-built DNS A query over UDP to each
 * given server in turn, and times the first lookup that succeeds. getDNSResolveTimeWithoutCache
 * drives the loop over servers and owns the timing. For each attempt, resolveDNSDirectly opens its
 * own socket, calls buildDNSQueryPacket, sends the query and waits up to 3000 ms for a reply. It
 * then checks the transaction ID and hands the bytes to parseDNSResponse, which uses
 * skipDNSQuestion and skipDNSName to step through the record layout. The only state shared between
 * calls is the static Random that supplies transaction IDs.
 */
package com.fensatec.net;

import com.fensatec.common.log.FNLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class DNSResolver {
    /**
     * resolveCostMs stays -1 and ipAddresses stays null unless some server returned at least one A
     * record, so callers can test either field for failure.
     */
    public static class DNSResolverResult {
        long resolveCostMs = -1;
        InetAddress[] ipAddresses = null;
    }

    private static final String TAG = "DNSResolver";
    private static final int DNS_PORT = 53;
    /**
     * Shared by all calls to pick transaction IDs; java.util.Random is thread-safe, so concurrent
     * resolutions can use it together.
     */
    private static final Random RANDOM = new Random();

    /**
     * 禁用缓存
     * @param dnsServers dns服务器列表
     * @param targetHost 域名
     * @return 解析结果
     */
    public static DNSResolverResult getDNSResolveTimeWithoutCache(List<String> dnsServers, String targetHost) {
        FNLog.i(TAG, "getDNSResolveTimeWithoutCache >> dnsServers:" + dnsServers + ", targetHost:" + targetHost);
        DNSResolverResult result = new DNSResolverResult();
        // A null or empty name returns the unresolved result without touching the network;
        // dnsServers must still be non-null, because the loop below dereferences it outside any
        // try.
        if (targetHost == null || targetHost.isEmpty()) {
            FNLog.d(TAG, "错误：域名不能为空");
            return result;
        }

        // Servers are tried in list order and the first one that yields addresses wins; an empty
        // list falls straight through to the unresolved result.
        for (String dnsServer : dnsServers) {
            // Timing starts before the socket is opened, so the reported cost covers socket setup,
            // query building, the round trip and parsing, and it is kept only for the server that
            // succeeded.
            long startTime = System.nanoTime();
            try {
                FNLog.d(TAG, "尝试解析[" + targetHost + "]，DNS服务器：" + dnsServer + ":" + DNS_PORT);
                // 直接向DNS服务器查询，绕过系统缓存
                InetAddress[] resolvedAddresses = resolveDNSDirectly(targetHost, dnsServer, DNS_PORT);
                if (resolvedAddresses != null && resolvedAddresses.length > 0) {
                    long endTime = System.nanoTime();
                    // toMillis truncates, e.g. 42,700,000 ns becomes 42 ms.
                    long resolveCostMs = TimeUnit.NANOSECONDS.toMillis(endTime - startTime);
                    FNLog.i(TAG, "解析成功！[" + targetHost + "] >> 耗时：" + resolveCostMs + "ms " + "解析结果：" + Arrays.toString(
                            resolvedAddresses)  );
                    result.resolveCostMs = resolveCostMs;
                    result.ipAddresses = resolvedAddresses;
                    return result;
                } else {
                    FNLog.d(TAG, "DNS[" + dnsServer + "]返回空IP，继续尝试下一个");
                }
            } catch (SocketTimeoutException e) {
                // Reached when the 3000 ms receive timeout in resolveDNSDirectly expires; this
                // catch must come before the IOException one because SocketTimeoutException is its
                // subclass.
                FNLog.d(TAG, "DNS[" + dnsServer + "]超时（3秒），继续尝试下一个");
            } catch (ArrayIndexOutOfBoundsException e) {
                FNLog.d(TAG, "DNS[" + dnsServer + "]响应解析越界：" + e.getMessage());
            } catch (IOException e) {
                FNLog.d(TAG, "DNS[" + dnsServer + "]连接失败：" + e.getMessage());
            } catch (Exception e) {
                // Any other failure, such as a runtime error while connecting or parsing, is
                // logged and the next server is tried.
                FNLog.d(TAG, "DNS[" + dnsServer + "]解析异常：" + e.getMessage());
            }
        }

        FNLog.d(TAG, "所有DNS服务器解析[" + targetHost + "]均失败");
        return result;
    }

    /**
     * 直接向指定DNS服务器发送UDP查询（绕过系统缓存）
     * @param targetHost 目标域名
     * @param dnsServer DNS服务器IP
     * @param dnsPort DNS端口（默认53）
     * @return 解析到的IP地址（null表示失败）
     */
    private static InetAddress[] resolveDNSDirectly(String targetHost, String dnsServer, int dnsPort) throws IOException {
        // 1. 创建UDP数据报通道（阻塞模式）
        try (DatagramChannel channel = DatagramChannel.open()) {
            // Blocking mode is needed because the receive below goes through the socket adaptor,
            // which honours the SO_TIMEOUT set next; on a non-blocking channel that call would
            // throw instead of waiting.
            channel.configureBlocking(true);
            channel.socket().setSoTimeout(3000); // 3秒超时

            // 2. 构造DNS服务器的SocketAddress
            SocketAddress dnsAddress = new InetSocketAddress(dnsServer, dnsPort);
            // 只接收来自该DNS服务器的数据报
            channel.connect(dnsAddress);

            // 3. 构造DNS查询数据包（包含域名、A记录查询）
            byte[] dnsQuery = buildDNSQueryPacket(targetHost);
            // Null means building failed, for example a name too long for the 512-byte buffer;
            // returning null makes the caller move on to the next server.
            if (dnsQuery == null) return null;

            // 4. 发送查询包到DNS服务器
            ByteBuffer sendBuffer = ByteBuffer.wrap(dnsQuery);
            channel.send(sendBuffer, dnsAddress);

            // 5. 接收DNS响应
            ByteBuffer receiveBuffer = ByteBuffer.allocate(1024);
            receiveBuffer.clear();
            // 接收响应（阻塞，可设置超时）
            DatagramPacket responsePacket = new DatagramPacket(receiveBuffer.array(), receiveBuffer.capacity());
            // The packet wraps receiveBuffer's backing array, so the reply lands directly in it,
            // and a datagram longer than 1024 bytes is cut to that size. Because the channel is
            // connected, only datagrams from dnsAddress are delivered.
            channel.socket().receive(responsePacket);
            SocketAddress responseServer = responsePacket.getSocketAddress();
            // The adaptor does not move the ByteBuffer's position, so it is set here to the
            // received length; the flip below turns that into the limit, and get then copies
            // exactly the received bytes.
            receiveBuffer.position(responsePacket.getLength());
            if (responseServer == null) {
                FNLog.d(TAG, "未收到DNS响应");
                return null;
            }

            // 6. 解析DNS响应，提取IP地址
            int responseLength = receiveBuffer.position();
            if (responseLength <= 0) {
                FNLog.d(TAG, "DNS响应字节数为0");
                return null;
            }
            byte[] responseData = new byte[responseLength];
            receiveBuffer.flip();
            receiveBuffer.get(responseData);
            // The first two bytes are the transaction ID; a reply whose ID differs from the
            // query's is dropped and no second read is attempted.
            if (responseData.length < 2 || responseData[0] != dnsQuery[0] || responseData[1] != dnsQuery[1]) {
                FNLog.d(TAG, "DNS响应事务ID不匹配");
                return null;
            }

            return parseDNSResponse(responseData, targetHost);
        }
    }

    /**
     * 构建DNS查询数据包（UDP）
     * @param domain 目标域名
     * @return DNS查询包字节数组
     */
    private static byte[] buildDNSQueryPacket(String domain) {
        try {
            // DNS报文头（12字节）
            short transactionID = (short) RANDOM.nextInt(65535); // 随机事务ID
            // 0x0100 sets only the recursion-desired bit, asking the server to resolve the name
            // fully itself.
            short flags = (short) 0x0100; // 标准查询，递归请求
            short questions = (short) 1; // 1个查询
            short answerRRs = 0;
            short authorityRRs = 0;
            short additionalRRs = 0;

            // 构建域名查询体（QNAME + QTYPE + QCLASS）
            ByteBuffer buffer = ByteBuffer.allocate(512);
            buffer.putShort(transactionID);
            buffer.putShort(flags);
            buffer.putShort(questions);
            buffer.putShort(answerRRs);
            buffer.putShort(authorityRRs);
            buffer.putShort(additionalRRs);

            // 写入域名（格式：3www3baidu3com0）
            String[] labels = domain.split("\\.");
            for (String label : labels) {
                // Empty labels, such as the one between two dots, and labels over 63 characters
                // are dropped instead of failing, so "a..bc" encodes the same as "a.bc": 1 'a' 2
                // 'b' 'c' 0.
                if (label.isEmpty() || label.length() > 63) continue;
                byte[] labelBytes = label.getBytes(StandardCharsets.UTF_8);
                buffer.put((byte) labelBytes.length);
                buffer.put(labelBytes);
            }
            buffer.put((byte) 0); // 域名结束

            // QTYPE（A记录：1）+ QCLASS（IN：1）
            buffer.putShort((short) 1);
            buffer.putShort((short) 1);

            // Copies only the bytes written; for "a.bc" that is 12 header bytes + 6 name bytes + 4
            // type/class bytes = 22 bytes.
            buffer.flip();
            byte[] packet = new byte[buffer.remaining()];
            buffer.get(packet);
            return packet;
        } catch (Exception e) {
            FNLog.d(TAG, "构建DNS查询包失败：" + e.getMessage());
            return null;
        }
    }

    /**
     * 解析DNS响应包，提取A记录（IP地址）
     * @param response DNS响应字节数组
     * @param domain 目标域名
     * @return 解析到的IP列表（无有效IP时为null）
     */
    private static InetAddress[] parseDNSResponse(byte[] response, String domain) throws UnknownHostException {
        // Fewer than 12 bytes cannot hold the fixed header from which the answer count is read
        // below.
        if (response == null || response.length < 12) {
            FNLog.d(TAG, "DNS响应包无效（长度<12）");
            return null;
        }

        List<InetAddress> ipList = new ArrayList<>();
        int offset = 12; // 跳过头部（12字节）
        int respLen = response.length;

        // 跳过Question部分（查询域名 + QTYPE + QCLASS）
        offset = skipDNSQuestion(response, offset);
        // skipDNSQuestion steps over exactly one question, matching the single question in the
        // query; either -1 or an offset at the end of the data means no answer section can follow.
        if (offset < 0 || offset >= respLen) { // 检查返回值有效性
            FNLog.d(TAG, "跳过Question部分失败，pos=" + offset);
            return null;
        }

        // 解析Answer部分
        short ansCount = (short) (((response[6] & 0xFF) << 8) | (response[7] & 0xFF));
        // ANCOUNT is taken big-endian from header bytes 6 and 7, e.g. 0x00 0x02 means two answer
        // records to walk.
        if (ansCount == 0) {
            FNLog.d(TAG, "DNS响应无Answer记录");
            return null;
        }

        // 遍历所有Answer记录
        for (int i = 0; i < ansCount && offset < respLen; i++) {
            // 跳过名称（2字节偏移/完整域名）
            offset = skipDNSName(response, offset);
            // 检查skipDNSName返回值
            if (offset < 0 || offset >= respLen) {
                FNLog.d(TAG, "跳过名称失败，pos=" + offset);
                // A malformed record ends the walk, but any addresses already collected are still
                // returned below.
                break;
            }

            // 检查Type/Class/TTL/数据长度的剩余长度
            if (offset + 4 > respLen) {
                FNLog.d(TAG, "剩余长度不足，无法读取Type/Class，pos=" + offset);
                break;
            }
            // Each answer is laid out as name, TYPE(2), CLASS(2), TTL(4), RDLENGTH(2), then RDATA;
            // only TYPE is read, while CLASS and TTL are stepped over.
            short type = (short) (((response[offset] & 0xFF) << 8) | (response[offset + 1] & 0xFF));
            offset += 4; // 跳过Type（2）+ Class（2）

            // 跳过TTL
            if (offset + 4 > respLen) {
                FNLog.d(TAG, "剩余长度不足，无法读取TTL，pos=" + offset);
                break;
            }
            offset += 4;

            // 读取数据长度
            if (offset + 2 > respLen) {
                FNLog.d(TAG, "剩余长度不足，无法读取数据长度，pos=" + offset);
                break;
            }
            short dataLen = (short) (((response[offset] & 0xFF) << 8) | (response[offset + 1] & 0xFF));
            offset += 2;

            // 解析A记录（type=1且数据长度=4）
            if (type == 1 && dataLen == 4) {
                // Only TYPE 1 with four data bytes counts as an IPv4 address; CNAME and other
                // records take the else branch and are skipped by their RDLENGTH.
                if (offset + 4 > respLen) {
                    FNLog.d(TAG, "A记录数据长度不足，pos=" + offset);
                    break;
                }
                byte[] ipBytes = Arrays.copyOfRange(response, offset, offset + 4);
                offset += 4;
                // getByAddress attaches the queried domain as the host name without doing any
                // lookup.
                InetAddress ip = InetAddress.getByAddress(domain, ipBytes);
                ipList.add(ip);
            } else {
                // 跳过非A记录，检查偏移量
                if (offset + dataLen > respLen) {
                    FNLog.d(TAG, "非A记录数据长度越界，pos=" + offset + ", dataLen=" + dataLen);
                    break;
                }
                offset += dataLen;
            }
        }

        // 返回解析到的全部IP
        return ipList.isEmpty() ? null : ipList.toArray(new InetAddress[0]);
    }

    /**
     * 跳过DNS响应中的Question部分（查询域名 + QTYPE + QCLASS）
     */
    private static int skipDNSQuestion(byte[] data, int pos) {
        int len = data.length;
        // Walks length-prefixed labels until the zero terminator; compression pointers are not
        // treated specially here.
        while (pos < len) {
            byte b = data[pos];
            if (b == 0) { // 域名结束（根标签）
                // Skips the terminator plus QTYPE and QCLASS, e.g. a terminator at 17 returns 22,
                // but only if at least one byte follows; otherwise it returns -1.
                return pos + 1 + 4 < len ? pos + 5 : -1;
            }
            pos++;
            int labelLen = b & 0xFF;
            if (labelLen == 0) return -1;
            pos += labelLen;
            if (pos > len) return -1;
        }
        return -1;
    }

    /**
     * 跳过DNS Answer中的名称部分
     * 检查pos++不越界，并限制循环深度
     */
    private static int skipDNSName(byte[] data, int pos) {
        int len = data.length;
        // Bounds the walk to 10 labels; a name with more labels leaves the loop and returns the
        // current position if that is still inside the data.
        int maxLoop = 10; // 最大循环次数
        int loopCount = 0;

        while (pos < len && loopCount < maxLoop) {
            loopCount++;
            byte b = data[pos];
            if (b == 0) { // 域名结束
                pos++;
                // Each exit returns -1 when the next position would be at or past the end, because
                // the caller still has to read TYPE and the fields after the name.
                return pos < len ? pos : -1; // 检查+1后是否越界
            } else if ((b & 0xC0) == 0xC0) { // 偏移指针
                if (pos + 1 >= len) return -1; // 检查pos+1不越界
                pos += 2;
                return pos < len ? pos : -1; // 检查偏移后是否越界
            } else { // 普通标签
                int labelLen = b & 0xFF;
                if (pos + 1 + labelLen > len) return -1; // 检查标签长度不越界
                pos += 1 + labelLen;
            }
        }
        return pos < len ? pos : -1;
    }
}
