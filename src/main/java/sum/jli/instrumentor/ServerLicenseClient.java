/*
 * A daemon thread that connects once to the configured host and port, opens object streams, and
 * sends a "Hello A" message. It reads one reply and passes a status reply to
 * LicenseChecker.parseStatus. Afterwards it closes its streams and notifies the lock object it was
 * given, on both success and failure. The port is parsed once at class load and is shared by all
 * instances.
 */
package sum.jli.instrumentor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import sum.util.HostConfig;
import sum.util.NetworkMessage;
import sum.util.SumConfig;
import sum.util.SumUtil;

/**
 * Client side of communication between Agent and server - NodeManager
 * 
 *
 */
class ServerLicenseClient extends Thread {
	
	private static int port = -1;
	
	static {
        SumConfig config = SumConfig.getInstance();
        
        // The instance is not used below; the call only creates the checker, and with it the
        // watchdog thread, if it does not exist yet.
        final LicenseChecker lc = LicenseChecker.getInstance();
        
        String address = config.getServerSetting("PORT").trim();
        if ( ! address.isEmpty()) {
        	try {
		        // Only the part before the first comma is used, so "5000, 5001" gives port 5000.
		        // An empty or unparsable value leaves the port at -1.
		        String portStr = address.split(",")[0].trim();
		       
		        port = Integer.valueOf(portStr).intValue();
		        
        	} catch(Exception e) { 
        		port = -1;
        	}
        }
    }
	
	/**
	 * LicenseChecker passes itself here and waits on it.
	 */
	final Object lock;
	
	Socket socket = null;
	ObjectInputStream input = null;
	ObjectOutputStream output = null;

	private String failureMessage;
	
	ServerLicenseClient(Object lock) {
		this.lock = lock;
		setName("NM-Client-1");
		setDaemon(true);
	}
	
	
	boolean connect() {
		// There are at most two attempts. After the first, count is 2, so the thread sleeps 2 s
		// whether or not it connected; --count then gives 1 and allows a retry. After the second
		// attempt count drops to 0 and the loop ends.
		int retryCount = 2;
		int count = retryCount;
		boolean success = false;
		failureMessage = "NodeManager connection not established.";
		
		do {	
			
			try {
				try {
					InetAddress addr = InetAddress.getByName(HostConfig.getInstance().getHost());
					
					// A new socket is made for each attempt and bound to an ephemeral local port
					// before connecting.
					socket = new Socket();
		            socket.bind(null);
					// A port of -1 makes InetSocketAddress throw IllegalArgumentException; the
					// generic catch takes it and the attempt counts as failed.
					InetSocketAddress sockAddr = new InetSocketAddress(addr, port);

					socket.connect(sockAddr);
					success = true;    
				} catch(UnknownHostException uhe) {
		    		if (SumUtil.isInfoEnabled()) {
		    			;
		    		}
		    		
		    	} catch (IOException e) {
		    		if (SumUtil.isInfoEnabled()) {
		    			;
		    		}
		    		
		    	} catch (Exception e) {
		    		if (SumUtil.isInfoEnabled()) {
		    			;
		    		}
		    	}
				if (SumUtil.isInfoEnabled()) {
	    			;
	    		}
				if (count > 1) {
					Thread.sleep(2 * 1000); // 2 seconds to start - then retry !
				}
			} catch(InterruptedException e) {
				; // cannot retry
				// An interrupt during the pause stops any further attempt; success keeps its
				// current value.
				break;
			}			
		} while (!socket.isConnected() && --count > 0);
		
		if ( !success ) {
			System.out.println(failureMessage + " License cannot be validated. Make sure NodeManager is running.");
		}
		    
		return success;
	}
	
	
	void openStreams() throws IOException {
		// The output stream is created first because the ObjectInputStream constructor blocks
		// until it reads the peer's stream header. Creating input first on both ends would leave
		// each side waiting.
		output = new ObjectOutputStream(socket.getOutputStream());
		input = new ObjectInputStream(socket.getInputStream());
	}
	
	void sendHello() throws IOException {
		NetworkMessage no = new NetworkMessage("Hello A");
		output.writeObject(no);
    	// The flush pushes the hello out before the blocking read in receiveMessages.
    	output.flush();		
	}
	
	/**
	 * Reads exactly one object. A reply such as "r_pls_co 1,x" skips the prefix and one separator
	 * character, then splits to {"1", "x"}, which gives status 0. Other messages are ignored.
	 */
	void receiveMessages() throws IOException, ClassNotFoundException {
		try{
            Object received = input.readObject();

            if (received instanceof NetworkMessage) {
                NetworkMessage netMsg = (NetworkMessage)received;
                String message = netMsg.getMessageContent();

                if(message.startsWith("r_pls_co")) {
                	String status = message.substring("r_pls_co".length() + 1);
                	LicenseChecker.getInstance().parseStatus(status.split(","));
                	return;
                }
            }
        } catch(IOException ioe) {
        	System.out.println(ioe.toString());
        }
	}
	
	@Override
	public void run() {
		try {
			// When connect fails, the streams stay null and the finally block skips closing them.
			if (connect()) {
				openStreams();
				
				sendHello();
				
				receiveMessages();
			}
		} catch(ClassNotFoundException e) {
    		if (SumUtil.isInfoEnabled()) {
    			System.err.println(e.toString());
    		}
		} catch(UnknownHostException e) {
    		if (SumUtil.isInfoEnabled()) {
    			System.err.println(e.toString());
    		}
    	} catch (IOException e) {
    		if (SumUtil.isInfoEnabled()) {
    			System.err.println(e.toString());
    		}
    	} catch (Exception e) {
    		if (SumUtil.isInfoEnabled()) {
    			System.err.println(e.toString());
    		}
    	} finally {
	        // Closing a socket's stream also closes the socket itself.
	        try {
	            if (input != null) {
	            	input.close();
	            }
	            if (output != null) {
	            	output.close();
	            }
	        } catch(Exception e) {
	        } 			
		}

		// wake up the license checker waiting on the lock
		synchronized (lock) {
			// notify needs the lock's monitor. It runs on every exit from run, so the waiting
			// validateLicense can return before its 6-second timeout.
			lock.notify();
		}
	}	
}
