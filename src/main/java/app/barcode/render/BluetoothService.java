/*
 * Manages one outgoing Bluetooth RFCOMM connection that uses the Serial Port Profile UUID, and
 * offers read and write helpers over it. connect() starts a ConnectThread that opens the socket.
 * On success it calls connected(), which wraps the socket in a ConnectedThread and moves the state
 * to STATE_CONNECTED; on failure the state drops to STATE_LISTEN. Each I/O method copies
 * connectedThread and checks for STATE_CONNECTED while holding the service lock, then works on the
 * streams outside the lock on the caller's thread. stop() closes the sockets of both threads and
 * marks the service disconnected.
 */
package app.barcode.render;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread for connecting with a
 * device, and a thread holding the streams used for data transmissions
 * when connected.
 */
public class BluetoothService {
	/** Bluetooth adapter */
	private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/** Serial Port Profile UUID */
	private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** Currently connecting thread */
	private ConnectThread connectThread = null;

	/** Currently communicating thread */
	private ConnectedThread connectedThread = null;

	/** Current state of the connection */
	private ConnectionState state = ConnectionState.STATE_NONE;

	/**
	 * Static accessor the inner ConnectThread uses to reach the adapter, so it can cancel
	 * discovery before connecting.
	 */
	public static BluetoothAdapter getAdapter(BluetoothService btService) {
		return btService.adapter;
	}

	/**
	 * Each ConnectThread uses this to create its RFCOMM socket, so every outgoing connection
	 * targets the same service record.
	 */
	public static UUID getUuid() {
		return sppUuid;
	}

	/**
	 * Puts the service back into the listening state after a failed connection.
	 */
	public static void restartListening(BluetoothService btService) {
		btService.startListening();
	}

	/**
	 * Only records STATE_LISTEN; nothing is opened or accepted here.
	 */
	private void startListening() {
		setState(ConnectionState.STATE_LISTEN);
		return;

	}

	/**
	 * Set the current state of the connection
	 * 
	 * @param state The new connection state
	 */
	public synchronized void setState(ConnectionState state) {

		this.state = state;

		return;
	}

	/**
	 * Begins an outgoing connection on a new ConnectThread and returns at once while the socket
	 * connects in the background. The method holds the service lock, and connected() needs the
	 * same lock. So even when a connection succeeds quickly, the STATE_CONNECTING written below
	 * comes first and is then replaced by STATE_CONNECTED.
	 */
	public synchronized void connect(BluetoothDevice device)
	{
		if (state == ConnectionState.STATE_CONNECTING && connectThread != null)
		{
			connectThread.cancel();
			connectThread = null;
		}
		// Close and drop any thread currently running a connection
		if (connectedThread != null)
		{
			connectedThread.cancel();
			connectedThread = null;
		}
		// Start the thread to connect with the given device
		connectThread = new ConnectThread(device);
		connectThread.start();
		setState(ConnectionState.STATE_CONNECTING);
		// Set as soon as the attempt starts, so connectedDevice names the target even before the
		// socket is open.
		connectedDevice = device;
		return;
	}

	/**
	 * Start the ConnectedThread to begin managing a Bluetooth connection
	 * 
	 * @param socket The BluetoothSocket on which the connection was made
	 * @param device The BluetoothDevice that has been connected
	 */

	public synchronized void connected(BluetoothSocket socket,BluetoothDevice device)
	{
		if (connectThread != null)
		{
			connectThread = null;
		}
		// Drop any thread currently running a connection
		if (connectedThread != null)
		{
			connectedThread = null;
		}

		deviceName = "";
		deviceAddress = "";
		// Start the thread to manage the connection and perform transmissions
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
		deviceName = device.getName();
		deviceAddress = device.getAddress();
		// This whole method holds the service lock. The I/O methods check state under that same
		// lock, so they see the new connectedThread and STATE_CONNECTED change together.
		setState(ConnectionState.STATE_CONNECTED);
	}

	/**
	 * Read from the ConnectedThread in an unsynchronized manner, waiting
	 * briefly for data to arrive
	 * 
	 * @param out The buffer to read into
	 * @see ConnectedThread#read3(byte[])
	 */
	public boolean write2(byte[] out)
	{
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this)
		{
			// Returns false without touching any stream unless connected. The thread reference is
			// copied inside the lock, so a later stop() that nulls the field does not change the
			// target of this call.
			if (state != ConnectionState.STATE_CONNECTED)
			{

				return false;
			}
			r = connectedThread;
		}
		// Perform the read unsynchronized
		return r.read3(out);
	}

	/**
	 * Writes len bytes of out, starting at offset, as one write followed by a flush; returns false
	 * when not connected or when the write throws.
	 */
	public boolean writeRange(byte[] out,int offset, int len)
	{
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this)
		{
			if (state != ConnectionState.STATE_CONNECTED)
			{

				return false;
			}
			r = connectedThread;
		}
		// Perform the write unsynchronized
		if(r==null)
			return false;
		else
		return r.write3(out,offset,len);
	}


	/**
	 * Does not wait: returns the byte count read into out, 0 when not connected or nothing is
	 * waiting, and -1 when the input stream is null.
	 */
	public int read2(byte[] out)
	{
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this)
		{
			if (state != ConnectionState.STATE_CONNECTED)
			{

				return 0;
			}
			r = connectedThread;
		}
		// Perform the read unsynchronized
		return r.readAvailable(out);
	}



	/**
	 * Throws away whatever input is waiting, so the next exchange starts with an empty receive
	 * buffer; does nothing when not connected.
	 */
	public void clearInput()
	{
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this)
		{
			if (state != ConnectionState.STATE_CONNECTED)
			{

				return ;
			}
			r = connectedThread;
		}
		// Perform the read unsynchronized
		r.discardInput();
		return ;
	}


	/**
	 * Sends out in pieces of at most 512 bytes through ConnectedThread.writeChunked; returns false
	 * when not connected or when a piece fails.
	 */
	public boolean writeChunked(byte[] out)
	{
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this)
		{
			if (state != ConnectionState.STATE_CONNECTED)
			{

				return false;
			}
			r = connectedThread;
		}
		if(r==null)
			return false;
		else
		return r.writeChunked(out);
	}




	public synchronized ConnectionState getState()
	{
		return state;
	}

	/**
	 * Asks a socket directly instead of reading the state field, and prefers the connected
	 * thread's socket; the fields are read under the service lock.
	 */
	public synchronized boolean isConnected()
	{
		if(connectedThread==null&&connectThread==null)
			return false;
		else{
			if(connectedThread!=null)
				return connectedThread.isSocketConnected();
			else
				return connectThread.isSocketConnected();
		}
	}

	/**
	 * Stop all threads
	 */

	public synchronized void stop()
	{
		// Kill the thread that attempts connection to a device
		if (connectThread != null)
		{
			connectThread.cancel();
			connectThread = null;
		}

		// Kill the thread that manages a connection
		if (connectedThread != null)
		{
			connectedThread.cancel();
			connectedThread = null;
		}
		// Set even when no thread existed, so getState() reports STATE_DISCONNECTED after any
		// stop().
		setState(ConnectionState.STATE_DISCONNECTED);
		return;
	}

	/**
	 * This thread holds a connection with a remote device. Its methods handle
	 * all incoming and outgoing transmissions.
	 */
	public static class ConnectedThread extends Thread
	{
		private final BluetoothSocket socket;
		private InputStream inputStream;
		private OutputStream outputStream;

		/**
		 * Fetches both streams once. If a getter throws, any stream not yet obtained stays null
		 * and the error is only logged.
		 */
		public ConnectedThread(BluetoothSocket socket)
		{
			this.socket = socket;
			InputStream in = null;
			OutputStream out = null;
			try
			{
				in = socket.getInputStream();
				out = socket.getOutputStream();
			}
			catch (Exception e)
			{
				Log.e("sockets not created", e.toString());
			}
			this.inputStream = in;
			this.outputStream = out;
		}

		/**
		 * Starting this thread does no I/O; every transfer runs on the caller's thread through the
		 * methods below.
		 */
		@Override
		public void run()
		{
		}

		/**
		 * Closes input, output and socket in that order, and nulls the streams. All three share
		 * one try, so an exception is printed and the closes after it are not done.
		 */
		public void cancel()
		{
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
					inputStream = null;
				}

				if (outputStream != null)
				{
					outputStream.close();
					outputStream = null;
				}

				if (socket != null)
				{
					socket.close();
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Polls available() up to 100 times with 20 ms sleeps, about 2 s in all, then does one
		 * read into buffer. True means at least one byte arrived; the number of bytes read is not
		 * returned. An interrupt during a sleep is printed and polling goes on.
		 */
		public boolean read3(byte[] buffer)
		{
			try
			{
				// Wait up to 100 x 20 ms for data on the InputStream
				int bytesAvailable = 0;
				int spin = 0;
				while ((bytesAvailable = inputStream.available()) == 0)
				{
					if (spin++ < 100)
					{
						try
						{
							Thread.sleep(20);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					else
						break;
				}
				if (bytesAvailable > 0)
				{
					inputStream.read(buffer);
					return true;
				}
				else
					return false;
			}
			catch (IOException e)
			{
				Log.e("read()  failed", e.toString());
				return false;
			}
		}

		/**
		 * Reads only what is already buffered, so it never waits. Returns the read count, -1 if
		 * the input stream is null, and 0 if nothing is waiting or the stream throws.
		 */
		public int readAvailable(byte[] buffer)
		{
			try
			{
				if (inputStream == null)
					return -1;
				int bytesAvailable = 0;
				// Read from the InputStream
				if ((bytesAvailable = inputStream.available()) > 0)
				{
					return inputStream.read(buffer);
				}
				bytesAvailable = inputStream.available();
				if (bytesAvailable == -1)
					return -1;
				else
					return 0;
			}
			catch (IOException e)
			{
				Log.e("read()  failed", e.toString());
				return 0;
			}
		}

		/**
		 * Reads and drops, in one read, the bytes available at this moment; bytes that arrive
		 * afterwards stay in the stream.
		 */
		public void discardInput()
		{
			try
			{
				// Read from the InputStream
				int bytesAvailable = inputStream.available();
				if (bytesAvailable > 0)
				{
					byte[] buffer = new byte[bytesAvailable];
					inputStream.read(buffer);
				}
			}
			catch (Exception e)
			{
				Log.e("read()  failed", e.toString());
			}
			return;
		}

		/**
		 * Write to the connected OutStream.
		 * 
		 * @param buffer The bytes to write
		 */
		public boolean write3(byte[] buffer, int offset, int len)
		{
			try
			{
				outputStream.write(buffer, offset, len);
				// The flush pushes the bytes out to the socket before true is returned.
				outputStream.flush();
				return true;
			}
			catch (Exception e)
			{
				Log.e("write()  failed", e.toString());
				return false;
			}
		}


		public boolean isSocketConnected()
		{
			if(socket==null)
				return false;
			else
				return socket.isConnected();
		}


		/**
		 * Splits buffer into pieces of at most 512 bytes. Before each piece, pending input is
		 * discarded; after it, the stream is flushed and the thread sleeps 10 ms. An empty buffer
		 * writes nothing and returns true.
		 */
		public boolean writeChunked(byte[] buffer)
		{
			try
			{
				int len = buffer.length;
				int leftSize = len;
				byte[] buf = new byte[512];
				while(leftSize>0)
				{
					int writeSize = Math.min(leftSize,512);
					leftSize-=writeSize;
					this.discardInput();
					// The source offset is computed after leftSize has been reduced. For 1200
					// bytes the pieces are 512 bytes at 0, 512 at 512, then 176 at 1024.
					System.arraycopy(buffer,len-leftSize-writeSize,buf,0,writeSize);
					outputStream.write(buf,0,writeSize);
					outputStream.flush();
					Thread.sleep(10);
				}
				return true;
			}
			catch (Exception e)
			{
				Log.e("write()  failed", e.toString());
				return false;
			}
		}



	}

	/**
	 * This thread runs while attempting to make an outgoing connection with a
	 * device. It runs straight through; the connection either succeeds or
	 * fails.
	 */
	public class ConnectThread extends Thread
	{
		private final BluetoothDevice device;
		private final BluetoothSocket socket;

		/**
		 * If socket creation throws, socket stays null; run() then fails on connect() and the
		 * service falls back to STATE_LISTEN.
		 */
		public ConnectThread(BluetoothDevice device)
		{
			this.device = device;
			BluetoothSocket tmp = null;
			try
			{
				tmp = device.createRfcommSocketToServiceRecord(getUuid());
			}
			catch (IOException e)
			{
				Log.e("create() failed", e.toString());
			}
			this.socket = tmp;
		}

		@Override
		public void run()
		{
			setName("ConnectThread");
			getAdapter(BluetoothService.this).cancelDiscovery();
			try
			{
				socket.connect();
				// connected() runs on this thread and waits for the service lock, so it takes
				// effect only after a connect() call still in progress returns. An attempt that
				// connect() or stop() has since cancelled leaves the service alone.
				synchronized (BluetoothService.this)
				{
					if (connectThread == this)
						connected(socket, device);
				}
			}
			catch (Exception e)
			{
				// Any failure, including a null socket, leads here and sets STATE_LISTEN, unless
				// this attempt was cancelled.
				synchronized (BluetoothService.this)
				{
					if (connectThread == this)
						restartListening(BluetoothService.this);
				}
			}
			return;
		}

		/**
		 * Closing the socket makes a connect() still blocking in run() throw; connect() and stop()
		 * drop this thread first, so the service state is left as they set it.
		 */
		public void cancel()
		{
			try
			{
				if (socket != null)
				{
					socket.close();
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return;
		}

		public boolean isSocketConnected()
		{
			if(socket==null)
				return false;
			else
				return socket.isConnected();
		}
	}

	/**
	 * Filled by connected() from the remote device, which first resets it to an empty string.
	 */
	public String deviceName;
	public String deviceAddress;
	public BluetoothDevice connectedDevice;

	public enum ConnectionState
	{
		/** Doing nothing */
		STATE_NONE,
		/** Listening for incoming connections */
		STATE_LISTEN,
		/** Initiating an outgoing connection */
		STATE_CONNECTING,
		/** Connected to a remote device */
		STATE_CONNECTED,
		/** disconnected with device */
		STATE_DISCONNECTED;
	}

	public enum ConnectionMode
	{
		DEF,
		BLE,
		DEF_BLE;

	}
}
