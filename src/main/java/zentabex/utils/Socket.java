package zentabex.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * One TCP connection, opened and read on its own thread. The listener hears when it opens, each
 * read (a count of -1 when the peer closes or a read fails), and a connection that can't be made.
 * disconnect() closes it quietly.
 */
public class Socket {
	private final ClientSocketListener mListener;
	private volatile SocketChannel mChannel;
	private volatile boolean mConnected = false, mClosed = false;

	public Socket(final String host, final int port, ClientSocketListener listener) {
		mListener = listener;
		new Thread(new Runnable() {
			public void run() {
				try {
					mChannel = SocketChannel.open(new InetSocketAddress(host, port));
				} catch (IOException e) {
					if (!mClosed)
						mListener.onDisconnect(Socket.this);
					return;
				}
				if (mClosed) {
					close();
					return;
				}
				mConnected = true;
				mListener.onConnected(Socket.this);
				read();
			}
		}, "Socket " + host + ":" + port).start();
	}

	private void read() {
		ByteBuffer buffer = ByteBuffer.allocate(8192);
		int read = 0;
		while (read >= 0) {
			buffer.clear();
			try {
				read = mChannel.read(buffer);
			} catch (IOException e) {
				read = -1;
			}
			if (mClosed)
				return;
			if (read < 0)
				close();
			mListener.onData(this, buffer, read);
		}
	}

	public boolean isConnected() {
		return mConnected;
	}

	public synchronized void write(ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining())
			mChannel.write(buffer);
	}

	public void disconnect() {
		mClosed = true;
		close();
	}

	private void close() {
		mConnected = false;
		try {
			if (mChannel != null)
				mChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
