package sum.cside;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import sum.util.SumUtil;

/**
 * LogQueueThread is a daemon thread, started on construction, that takes
 * messages off its queue and forwards them to RaceLogger once the logger's
 * writer is ready.
 */
public class LogQueueThread extends Thread
{

	private static final String className = LogQueueThread.class.getName();

	// Queue of messages to be sent by this thread
	private BlockingQueue<String> queue;

	LogQueueThread()
	{
		// At most 1000 messages wait in the queue.
		queue = new LinkedBlockingQueue<String>( 1000 );
		setDaemon( true );
		setName( "PLM Handler" );
		// The thread starts from the constructor, so it runs as soon as an instance exists.
		start();
	}

	/**
	 * Offer the message to the queue.  If not accepted, the message is discarded.
	 * @param logMsg
	 */
	void post( String logMsg )
	{
		// offer never blocks; when the queue is full, it returns false and the message is dropped.
		if( false == queue.offer( logMsg ) ) {
			;
		}
	}

	/**
	 * The thread listens for messages on the queue and sends them to the
	 * server when received.
	 */
	@Override
	public void run()
	{
		// Wait 4.5 seconds, then poll once a second until the writer is ready
		try {
			try {
				Thread.sleep( 4500 );
				// An interrupt during the wait only ends the wait early, and the queue is still
				// drained. An interrupt while taking ends the thread.
				while( !RaceLogger.isWriterReady() ) {
					try {
						Thread.sleep( 1000 );
					} catch( InterruptedException ex ) {
						break;
					}
				}
			} catch( InterruptedException ex ) { }
			for( ;; ) {
				logMessage( queue.take() );
			}
		} catch( InterruptedException ex ) {
		} catch( Exception ex ) {
			RaceLogger.logToCurrentWriter( 'E', className, null, ex.toString() );
		}
		if( SumUtil.isInfoEnabled() ) {
			RaceLogger.logToCurrentWriter( 'I', className, null, "Posted Log Messages Handler run ended" );
		}
	}

	/**
	 * Forward the message string as is.
	 */
	private void logMessage( String msg )
	{
		RaceLogger.logRaw( msg );
	}

}
