package sum.cside;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import sum.util.NetworkMessage;
import sum.util.SumUtil;

/**
 * RolHandler writes the most recent pending record to the rol file,
 * saves the owners named in it to a companion file, and sends an
 * "ROL InProject=" message with the save time to the PLM writer.
 */
public class RolHandler extends Thread
{
	private static final String className = RolHandler.class.getName();

	private HashSet<String>     owners     = null;
	private List<String>        pending       = null;     // Pending entries to be written to the rol file
	private static sum.util.WriteSignal writeSignal = new sum.util.WriteSignal();
	private volatile boolean    writing;                  // Executing write()
	private int                 writtenCount;             // Count of saved entries
	/**
	 * Static, so all handlers share one path.
	 */
	private static String       filePath   = null;
	private String              ownersFilePath = null;
	private Encoder             encoder    = null;
	private boolean             dirty;            // Set once addRecord() has added a record
	private long                lastTime   = 0;   // time of last saved entry
	private int                 sentCount  = 0;   // Count of rol messages sent

	RolHandler()
	{
		pending = Collections.synchronizedList( new ArrayList<String>() );
		owners = new HashSet<String>();
		this.writing = false;
		this.writtenCount = 0;
		this.dirty = false;
		setDaemon( true );
		setName( "RolHandler" );
	}

	protected void startHandler()
	{
		this.start();
	}

	long getLastTime()
	{
		return( lastTime );
	}

	protected String getFilePath()
	{
		return( filePath );
	}

	protected static void setFilePath( String path )
	{
		filePath = path;
	}

	/**
	 * Add the record to the pending list and, unless a write is in progress,
	 * signal the handler thread.
	 * @param rec
	 */
	protected void addRecord( String rec )
	{
		// Records added during a write are still picked up, because run waits only when nothing is
		// pending beyond writtenCount.
		pending.add( rec );

		if( !writing ) {
			writeSignal.signal();
		}

		if( !dirty ) {
			dirty = true;
		}
	}

	/**
	 * Write the last pending record to the rol file under a file lock, send the
	 * rol message and clear the older pending entries.  Return the pending size.
	 * @param cnt number of entries already handled
	 * @param fc
	 */
	private int flushPending( int cnt, FileChannel fc )
	{
		int          size     = pending.size();

		// Runs only when records arrived since the last call, and writes only the newest. E.g.
		// with 3 pending and cnt 0 it writes the third, nulls the first two and returns 3.
		if( size > 0 && size != cnt ) {
			encoder = Encoder.getInstance();
			FileLock      lock     = null;

			try {
				// Exclusive lock for write of row of data
				if( fc != null ) {
					// With no channel, the write goes ahead without a lock.
					lock = fc.lock();
				}

				// Write last entry to file
				String payload = pending.get( size - 1 );
				collectOwners( payload );

				writeToFile( encoder.encode( payload.getBytes() ) );

				// Record the save time
				updateTime();

				sendRolMessage();

				// Clear pending except the last entry
				if( size > 1 ) {
					for( int i = 0; i < size - 1; i++ ) {
						// Entries are nulled, not removed, so the list size keeps matching
						// writtenCount.
						pending.set( i, null );
					}
				}
			} catch( Exception ex ) {
				RaceLogger.logToCurrentWriter( 'E', className, "write", ex.toString() );
			} finally {
				// Released even when the write failed.
				try {
					if( lock != null ) {
						lock.release();
					}
				} catch( Exception ex ) { }
			}
		}
		return( size );
	}

	/**
	 * Write the encoded record, wrapped in brackets, to the rol file, overwriting
	 * the prior contents.
	 */
	private void writeToFile( String encoding )
	{
		// Truncates the file, so it always holds a single bracketed record.
		try( FileOutputStream fop = new FileOutputStream( filePath ) ) {
			fop.write( '[' );
			fop.write( encoding.getBytes() );
			fop.write( ']' );
		} catch( FileNotFoundException ex ) {
			RaceLogger.logToCurrentWriter( 'E', className, "write", ex.toString() + " " + filePath );
		} catch( IOException ex ) {
			RaceLogger.logToCurrentWriter( 'E', className, "write", ex.toString() );
		}
	}

	
	
	/**
	 * Retrieve each owner from each field in the given record and store the
	 * names, Base64 encoded, in the owners file.
	 * 
	 * @param record
	 */
	
	private void collectOwners( String record )
	{
		// Owners are rebuilt from each written record, and the owners file is overwritten. Each
		// piece after "<owner>" is cut at the first "</".
		String fields[] = record.split("<field>");
		owners.clear();
		for( String f: fields ) {
			boolean contains = f.contains("<owner>");
			if( contains ) {
				String parts[] = f.split("<owner>");
				if( parts.length > 0 ) {
					for( String p: parts ) {
						p = p.substring( 0, p.indexOf("</") );
						// A descriptor owner loses its first and last characters, e.g. "La/B;"
						// gives "a/B". Otherwise the text after the last slash is dropped, e.g.
						// "a/B/c" gives "a/B".
						if( p.startsWith("L") ) {
							p = p.substring(1, p.length()-1 );
							owners.add( p );
						} else {
							int index = p.lastIndexOf("/");
							if( index > 0 ) {
								p = p.substring( 0, index );
								owners.add( p );
							} else {
								owners.add( p );
							}
						}
					}
				}
			}
		}

		try {
			// Save owners
			if( owners.size() > 0 ) {
				if( ownersFilePath == null) {
					// The owners file is the rol path with "cs" appended.
					ownersFilePath = filePath + "cs";
				}
				BufferedWriter bw = new BufferedWriter( 
						new FileWriter( ownersFilePath, false ) );

				// Loop through the owners
				StringBuilder buf = new StringBuilder();
				Iterator<String> it = owners.iterator();
				while( it.hasNext() ) {
					if( buf.length() > 0 ) {
						buf.append( "," );
					}
					buf.append( it.next() );
				}
				// Names are joined with commas, and the whole string is Base64 encoded.
				try {
					bw.write( DatatypeConverter.printBase64Binary( buf.toString().getBytes()));
				} finally {
					bw.close();
				}
			}
		} catch( FileNotFoundException ex ) {
			RaceLogger.logToCurrentWriter( 'E', className, null, ex.toString() + " " + ownersFilePath );
		} catch( IOException ex ) {
			RaceLogger.logToCurrentWriter( 'E', className, null, ex.toString() );
		}
	}

	/**
	 * Send an ROL rol message with the last saved entry's time
	 */
	private void sendRolMessage()
	{
		try {
			sum.util.StateStore plmWriter = RaceLogger.getWriter();
			// A send is counted only when a writer exists. An IOException goes to standard error
			// and is not counted.
			if( plmWriter != null ) {
				plmWriter.send( new NetworkMessage( "ROL InProject=" + CSide.projectPath + "," + String.valueOf( lastTime ) ) );
				sentCount++;
			}
		} catch( IOException ex ) {
			System.err.println( "Failed to send rol message, " + ex.toString() );
		}
	}

	/**
	 * Until interrupted, wait for a signal while no new records are pending, open
	 * the rol file channel if needed and write the pending records.
	 */

	@Override
	public void run()
	{
		if( SumUtil.isInfoEnabled() ) {
			RaceLogger.logToCurrentWriter( 'I', className, null, "run of RolHandler started" );
		}
		try {
			FileChannel fc = null;
			while( !isInterrupted() ) {
				// Waits only when nothing is pending beyond what was written.
				if( pending.size() == writtenCount ) {
					writeSignal.waitForSignal();
				}

				// The channel is opened once. If opening fails, it stays null and is retried on
				// the next pass.
				if( fc == null ) {
					File f = new File( sum.util.PathUtil.normalize( filePath ) );
					try {
						RandomAccessFile rw = new RandomAccessFile( f, "rw" );
						fc = rw.getChannel();
					} catch( FileNotFoundException ex ) { }
				}

				writing = true;
				flush( fc );
				writing = false;
			}
			if( fc != null ) {
				fc.close();
			}
		} catch( IOException ex ) {
			RaceLogger.logToCurrentWriter( 'E', className, null, ex.toString() );
		}
	}

	/**
	 * Update the time of the last saved entry.
	 */
	void updateTime()
	{
		// Wall clock milliseconds since the epoch.
		lastTime = Calendar.getInstance().getTime().getTime();
	}

	/**
	 * Write the newest pending record now, on the caller's thread and without the file lock.
	 */
	protected void flush()
	{
		flush( null );
	}

	/**
	 * The handler thread and flush() both write through here, so one record is written and sent once.
	 */
	private synchronized void flush( FileChannel fc )
	{
		writtenCount = flushPending( writtenCount, fc );
	}

	/**
	 * Resend the rol message if the count of sent messages differs from the
	 * count of written entries.
	 */
	protected void resendIfChanged()
	{
		// Counts differ after a skipped or failed send. They also differ when one write covered
		// several records, since writtenCount counts records and sentCount counts messages.
		if( sentCount != writtenCount ) {
			sendRolMessage();
		}
	}

}
