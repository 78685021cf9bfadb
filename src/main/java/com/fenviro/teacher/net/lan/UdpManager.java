/*
 * Sends byte arrays over UDP and receives them on a port. Sending splits each payload into
 * BLOCK_SIZE datagrams and then sends an end-flag datagram; receiving joins datagrams until that
 * flag or the size limit and hands the joined bytes to a listener. send() builds a SendThread
 * whose constructor sets up the shared send socket and packet if they are not ready, then starts
 * the thread. setOnReceiveListener starts a ReceiverThread that binds receivePort, and rebinds
 * after any error. release sets isExit, interrupts both threads and closes both sockets. Sender
 * and receiver must agree on the end flag.
 */
package com.fenviro.teacher.net.lan;

import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpManager
{
    /**
     * completed(true) only when every block and the end flag were sent; false if socket setup
     * failed or any datagram failed. A setup failure is reported on the caller's thread, because
     * the SendThread constructor runs there; otherwise the call comes on the send thread.
     */
    public static interface OnCompletedListener
    {
        public void completed(boolean isSucc);
    }

    /**
     * Runs on the receiver thread with the sender's IP text and the joined payload of one message,
     * which never includes the end-flag datagram itself.
     */
    public static interface OnReceiveListener
    {
        // 接收过来的数据
        void receive(String addrIp, byte[] datas);
    }

    private SendThread mSendThread;
    /**
     * One send socket on an ephemeral local port serves every send; the receive socket is bound to
     * receivePort and is rebuilt after errors.
     */
    private DatagramSocket mSendSocket, mReceiveSocket;
    /**
     * mSendPacket is reused for every block, and its data and address change per send, so
     * SendThread.run locks on the manager while using it.
     */
    private DatagramPacket mSendPacket, mReceivePacket;
    private Thread mReceiverThread;// 接收线程
    /**
     * isExit ends both loops once release sets it; isInitResult says the send socket is ready and
     * is cleared after a failed send, so the next send runs initSend again.
     */
    private boolean isExit, isInitResult;
    private String ip;
    private OnCompletedListener onCompletedListener;
    private OnReceiveListener onReceiveListener;
    private int sendPort;
    private int receivePort;
    /**
     * Largest payload per outgoing datagram and the size of each receive buffer; the sending and
     * receiving sides should use the same value.
     */
    private int BLOCK_SIZE = 1024;
    /**
     * Checked against the bytes already buffered before each write, so a joined message can exceed
     * it (see the trace in the receive loop).
     */
    private int maxReceiveSize = 0;// 0 表示没有限制

    private String endFlag = "stop";
    /**
     * Cached byte length of the flag so isEndFlag can reject most datagrams by length alone;
     * "stop" gives 4.
     */
    private int endFlagLen = endFlag.getBytes().length;

    public UdpManager()
    {

    }

    public UdpManager(int receivePort)
    {
        this.receivePort = receivePort;
    }

    public UdpManager(String ip, int sendPort)
    {
        this.ip = ip;
        this.sendPort = sendPort;
    }

    /**
     * Creates the send socket and an empty packet aimed at ip:sendPort; on any exception it closes
     * a half-made socket, nulls both fields and returns false.
     */
    private boolean initSend()
    {
        boolean result = false;
        try
        {
            mSendSocket = new DatagramSocket();
            mSendPacket = new DatagramPacket(new byte[] {}, 0, SocketUtil.getAddrByIp(ip), sendPort);
            result = true;

        } catch (Exception e)
        {
            if (mSendSocket != null)
            {
                mSendSocket.close();
                mSendSocket = null;
            }
            mSendPacket = null;
        }
        return result;
    }

    /**
     * Each call starts another thread running the receive loop until isExit is set.
     */
    private void initReceiver()
    {
        // 初始化接收线程
        mReceiverThread = new Thread(new ReceiverThread());
        mReceiverThread.start();
    }

    // 发送
    public void send(byte[] data)
    {
        // Uses the address given to the constructor or to setIp.
        this.send(this.ip, data, null);
    }

    // 发送
    public void send(String ip, byte[] data)
    {
        this.send(ip, data, null);
    }

    // 发送数据，完成后回调
    public void send(String ip, byte[] datas, OnCompletedListener onCompletedListener)
    {
        // The field is copied by the SendThread constructor, so each send keeps its own listener
        // even if a later call replaces this field.
        this.onCompletedListener = onCompletedListener;
        // The constructor does the socket setup on the caller's thread; if setup fails, the caller
        // blocks for 3 s, gets completed(false), and no thread starts.
        mSendThread = new SendThread(ip, datas);
    }

    public void setEndFlag(String flag)
    {
        // A data datagram whose bytes exactly equal the flag is read as the end of a message, so
        // the flag should not occur as a whole block.
        this.endFlag = flag;
        this.endFlagLen = endFlag.getBytes().length;
    }

    private class ReceiverThread implements Runnable
    {

        @SuppressWarnings("resource")
        @Override
        public void run()
        {
            // Outer loop rebuilds the socket after an error; the inner loop handles one message
            // after another on the same socket.
            while (!isExit)
            {
                try
                {
                    Dbg.print("线程开始接收");

                    mReceiveSocket = new DatagramSocket(receivePort);
                    byte[] buffer = new byte[BLOCK_SIZE];
                    mReceivePacket = new DatagramPacket(buffer, buffer.length);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    while (!isExit)
                    {
                        // Blocks until a datagram arrives; when release closes the socket, this
                        // throws and control goes to the catch.
                        mReceiveSocket.receive(mReceivePacket);// 收到数据
                        int len = mReceivePacket.getLength();
                        // Zero-length datagrams are skipped and neither add data nor end a
                        // message.
                        if (len > 0)
                        {
                            // 未收到结束标志且未超出最大长度时继续累积，否则回调已收到的数据
                            if (!isEndFlag() && (maxReceiveSize == 0 || stream.size() <= maxReceiveSize))
                            {
                                stream.write(mReceivePacket.getData(), 0, len);
                                continue;
                            }
                            // 超出最大长度时，本次收到的数据也一并回调
                            if (!isEndFlag())
                                stream.write(mReceivePacket.getData(), 0, len);
                            // Reached on the end flag or after passing the limit. Example with a
                            // limit of 2048 and 1024-byte blocks: before block 3 the size is 2048,
                            // which is not over, so it grows to 3072; block 4 then passes the
                            // limit, is appended and delivered, so 4096 bytes are sent out.
                            if (stream.size() > 0)
                            {
                                String addrIp = "";
                                // The address comes from the last datagram of the message,
                                // normally the end flag.
                                if (mReceivePacket != null)
                                    addrIp = SocketUtil.getIpByAddr(mReceivePacket.getAddress());
                                if (onReceiveListener != null)
                                    onReceiveListener.receive(addrIp, stream.toByteArray());
                            }
                            // A fresh buffer and packet per message, and a reset stream, so the
                            // next message starts empty.
                            buffer = new byte[BLOCK_SIZE];
                            mReceivePacket = new DatagramPacket(buffer, buffer.length);
                            stream.reset();
                        }
                    }
                    stream.close();
                } catch (Throwable e)
                {
                    // Any error closes the receive socket and waits 3 s; the outer loop then
                    // rebinds unless isExit is set.
                    Dbg.error(e);
                    if (mReceiveSocket != null)
                        mReceiveSocket.close();
                    mReceivePacket = null;
                    Utils.sleep(3000L);
                }
            }
        }

        private boolean isEndFlag()
        {
            boolean result = false;
            // Decodes only when the length matches, e.g. only 4-byte datagrams are compared with
            // "stop".
            int len = mReceivePacket.getLength();
            if (endFlagLen == len)
            {
                String flag = new String(mReceivePacket.getData(), 0, len);
                if (flag != null && flag.equals(endFlag))
                {
                    result = true;
                }
            }
            return result;
        }
    }

    private class SendThread extends Thread
    {
        byte[] data;
        String ip;
        OnCompletedListener onCompletedListener;

        /**
         * Copies the current listener first, so a failure inside setup is reported to the listener
         * of this send.
         */
        public SendThread(String ip, byte[] datas)
        {
            this.onCompletedListener = UdpManager.this.onCompletedListener;
            // 发送socket未初始化或上次发送失败时，重新初始化发送socket
            if (!isInitResult)
            {
                isInitResult = initSend();
                if (!isInitResult)
                {
                    Utils.sleep(3000L);
                    if (onCompletedListener != null)
                        onCompletedListener.completed(false);
                    return;
                }
            }
            // Without a socket and packet nothing is sent and the listener is not called.
            if (mSendSocket == null || mSendPacket == null)
                return;

            this.data = datas;
            this.ip = ip;
            start();
        }

        @Override
        public void run()
        {
            super.run();
            // 同一时间只有一个线程使用共享的发送包，每次发送到各自的地址
            synchronized (UdpManager.this)
            {
                // Points the shared packet at this thread's destination; the port stays the
                // sendPort used by initSend.
                mSendPacket.setAddress(SocketUtil.getAddrByIp(ip));
                final int len = data.length;// 数据的总长度
                // For 2500 bytes and BLOCK_SIZE 1024: count is 2 and last is 452, so it sends
                // 0..1023, 1024..2047, 2048..2499, then the flag. For 2048 bytes, last is 0 and no
                // empty datagram goes out. An empty array sends only the flag.
                int count = len / BLOCK_SIZE;
                int last = len % BLOCK_SIZE;// 最后一次发送的数据的长度
                boolean isSucc = true;
                for (int i = 0; i < count; i++)
                {
                    // && short-circuits, so after the first failed block no further blocks or flag
                    // are sent.
                    isSucc = isSucc && sendBytes(data, i * BLOCK_SIZE, BLOCK_SIZE);
                }
                if (last != 0)
                {
                    isSucc = isSucc && sendBytes(data, len - last, last);
                }
                isSucc = isSucc && sendEndFlag();

                // Forces initSend on the next send.
                if (!isSucc)
                    isInitResult = false;

                if (onCompletedListener != null)
                    onCompletedListener.completed(isSucc);
            }
        }

        /**
         * Sends one slice through the shared packet; it returns false on any error after logging
         * it, and never throws.
         */
        private boolean sendBytes(byte[] data, int offset, int bufLen)
        {
            try
            {
                mSendPacket.setData(data, offset, bufLen);
                mSendPacket.setLength(bufLen);
                mSendSocket.send(mSendPacket);
                return true;// 发送成功
            } catch (IOException e)
            {
                e.printStackTrace();
            } catch (Throwable e)
            {
                Dbg.error(e);
            }
            return false;
        }

        // 发送结束标志
        private boolean sendEndFlag()
        {
            // Uses the default charset, as the receiver does when it measures and decodes the
            // flag.
            byte[] buf = endFlag.getBytes();
            return sendBytes(buf, 0, buf.length);
        }

    }

    // 停止发送、接收数据，释放
    public void release()
    {
        // isExit set first so that, when closing the receive socket breaks receive(), the receiver
        // thread leaves its loops instead of rebinding.
        isExit = true;
        if (mReceiverThread != null && !mReceiverThread.isInterrupted())
        {
            mReceiverThread.interrupt();
        }
        if (mSendThread != null && !mSendThread.isInterrupted())
        {
            mSendThread.interrupt();
        }
        if (mSendSocket != null)
        {
            mSendSocket.close();
            mSendSocket = null;
        }
        if (mReceiveSocket != null)
        {
            mReceiveSocket.close();
            mReceiveSocket = null;
        }
    }

    /**
     * Changes the default destination; each SendThread still sets its own address before sending.
     */
    public void setIp(String ip)
    {
        this.ip = ip;
        if (mSendPacket != null)
        {
            mSendPacket.setAddress(SocketUtil.getAddrByIp(ip));
        }
    }

    public void setSendPort(int sendPort)
    {
        // Only used when initSend next builds the packet.
        this.sendPort = sendPort;
    }

    public void setreceivePort(int receivePort)
    {
        // Read each time the receiver thread binds its socket.
        this.receivePort = receivePort;
    }

    public void setOnReceiveListener(int receivePort, OnReceiveListener onReceiveListener)
    {
        this.receivePort = receivePort;
        this.onReceiveListener = onReceiveListener;
        // Starts receiving right away with the given port and listener.
        this.initReceiver();
    }

    public void setOnReceiveListener(OnReceiveListener onReceiveListener)
    {
        this.onReceiveListener = onReceiveListener;
        this.initReceiver();
    }

    public void setMaxReceiveSize(int maxSize)
    {
        this.maxReceiveSize = maxSize;
    }

    public void setBlockSize(int size)
    {
        // Affects later splits and receive buffers made after the call.
        this.BLOCK_SIZE = size;
    }

    public void setOnCompletedListener(OnCompletedListener onCompletedListener)
    {
        this.onCompletedListener = onCompletedListener;
    }
}
