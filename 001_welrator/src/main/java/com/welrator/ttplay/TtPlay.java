package com.welrator.ttplay;

import com.welrator.console.ConsoleShell;
import com.welrator.console.Shell;
import com.welrator.embed.gui.Setup;
import com.welrator.exservice.ExService;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Rect;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Main TtPlay interface.
 * 
 * This class encapsulate ttplay (video streamer) functionality
 * and provide simple to use commands to start/stop/enable/disable streams.
 * 
 * <p><pre><code>
 * 	TtPlay ttplay = TtPlay.getInstance();
 *  ttplay.start();
 *  
 *   // this command play stream in a window with top-left position at (200,100) pixels
 *   // and stream size of 320x200 pixels. Stream is assumed to be MJPEG type.
 *  ttplay.play("Stream1", new Rect(200,100,320,200), "mjpeg", "http://203.0.113.10/axis-cgi/mjpg/video.cgi?camera=2&resolution=CIF", false);
 *  ttplay.play("Stream2", new Rect(200,400,320,200), "mjpeg", "http://203.0.113.12/axis-cgi/mjpg/video.cgi?camera=1&resolution=CIF", false);
 *  ...
 *  ...
 *  ..
 *  
 *  ttplay.stop();
 *  
 * </code></pre></p> 
 * 
 * */
public class TtPlay {
	
	protected static Logger log = Logger.getLogger( TtPlay.class );
	
    /**
     * Path to executable (or symlink)
     */
	public final static String TTPLAY_EXE = Setup.TP_ROOT + "/usr/bin/ttplay";
	
	protected TtPlayService ttplay = null;

	/**
	 * Guarded by synchronizing on itself; onStart replays every entry, so it holds what should be
	 * playing after an automatic restart.
	 */
	protected HashMap<String, VStream> streams = new HashMap<String, VStream>();
	/**
	 * Kept even while the service is down, so streams sent after a start come up with rendering
	 * off.
	 */
	protected boolean render_off = false;
	
	/**
	 * Private constructor
	 */
	private TtPlay() { 
		// The service object exists from construction, so isRunning and command can be called
		// before start().
		ttplay =  new TtPlayService(); 
		// The hook calls stop(), which clears the streams and asks the process to exit when the
		// JVM ends.
		Runtime.getRuntime().addShutdownHook( new ShutdownThread() );
	}
	
	/**
	 * Test if ttplay is on this system.
	 * Used internaly to verify that we
	 * actually can execute ttplay client. 
	 * */
	private boolean hasService()
	{
		return (new File(TTPLAY_EXE)).canExecute(); 
	}
	
	/**
	 * Represent video stream information.
	 * Used internaly  */
	private class VStream {
		String name;
		String url;
		String format;
		Rect r;
		boolean nozoom;
		
		VStream( String name, Rect r, String format, String url, boolean nozoom ) { 
			this.name = name;
			this.r = r;
			this.format = format;
			this.url = url;
			this.nozoom = nozoom;
		}
 	}
	
	/**
	 * Internal class derived from ExService.
	 * Encapsulate ttplay service start/stop and other
	 * management 
	 * */
	private class TtPlayService extends ExService {
		
		TtPlayService() { 
			super( "TtPlay" );
		}
		
		@Override
		protected Process exec() throws IOException {
			
			StringBuilder cmd = new StringBuilder( TTPLAY_EXE );
			
			return Runtime.getRuntime().exec( cmd.toString() );
		}

		@Override
		protected void onStart( Process process ) { 
			// After every process start, including automatic restarts, all remembered streams are
			// sent again.
			command( "list" );
			
			synchronized( streams )
			{
				for( VStream s : streams.values() )
					play( s );
			}
		}

		@Override
		protected void onOutput( String out ) {
			if( log.isDebugEnabled() )
				log.debug("onOutput( '"+out+"' )");
			
			// try check 'pong'
			int index = out.indexOf( "pong(" );
			if( index >= 0 ) {
				out = out.substring( index + "pong(".length() );
				index = out.indexOf( ")" );
				if( index > 0 ) {
					out = out.substring( 0, index );
					
					try {
						recvPong = Integer.parseInt( out );
					} catch ( NumberFormatException nfe ) {
						log.error( "Imposible! out='"+out+"'. "+nfe.getMessage() );
					}
				}
			}
		}

		@Override
		protected void onError( String err ) {
			if( log.isDebugEnabled() )
				log.debug("onError( '"+err+"' )");
		}
		
		protected int sendPing = 0;
		protected int recvPong = 0;
		
		@Override
		protected void onIdle( Process process ) {
			
			// onIdle sends one ping per call; more than 4 unanswered pings destroys the process,
			// and autorestart brings it back.
			if( (sendPing - recvPong) > 4 )
			{
				log.warn( "Process is hang for more than 4 seconds. Force restart!" );
				process.destroy(); // force restart
				// Both counters are reset so the new process starts without a backlog of missed
				// pongs.
				sendPing = recvPong = 0;
				return;
			}
			
			sendPing++;
			command( "ping "+sendPing );
		}

		@Override
		protected void onEnd( int exitCode ) {
			if( log.isDebugEnabled() )
				log.debug("onEnd( "+exitCode+" )");
		}
	}
	
	/**
	 * Start streams service
	 * */
	public void start()
	{
		// Without an executable file at TTPLAY_EXE, start does nothing and every later play
		// returns false.
		if( !hasService() )
			return;
		
		ttplay.setAutorestart( true );
		ttplay.startService();
	}
	
	/**
	 * Stop streams service
	 * */
	public void stop()
	{
		synchronized( streams )
		{
			// Cleared first, so an onStart that runs during shutdown has nothing to replay.
			streams.clear();
		}
		
		if( ttplay.isRunning() )
		{
			// Autorestart is switched off before "exit", so the process is not brought back.
			ttplay.setAutorestart( false );
			ttplay.command( "exit" );
			try {
				// Waits up to 500 ms for a clean exit; an interrupt is ignored and stopService is
				// still called.
				ttplay.waitFor( 500 );
			} catch ( InterruptedException ex ) {
			}
			ttplay.stopService();
		}
	}
	
	/**
	 * Restart streams service
	 * */
	public void restart()
	{
		if( !hasService() )
			return;
		
		if( ttplay.isRunning() ) {
			// With autorestart on, sending "exit" restarts the process, and onStart replays the
			// streams.
			ttplay.setAutorestart( true );
			ttplay.command( "exit" );
		} else
			start();
	}
	
	/**
	 * Test if streams service is running
	 * */
	public boolean isRunning()
	{
		return ttplay.isRunning();
	}
	
	/**
	 * For best cooperation with 'shutdown'
	 * we want stop streams service on system shutdown.
	 * This shutdown thread will do that.
	 * 
	 * This class used internaly by TtPlay
	 * */
	private class ShutdownThread extends Thread {
		@Override
		public void run() { 
			TtPlay.this.stop();
		}
	}
	
	/**
	 * Start playback of stream.
	 * 
	 * @param name
	 * @param r		Position of stream window or null for default
	 * @param format Either 'mjpeg', 'h264' or null for autodetect
	 * @param url Valid URI as string. Must not be null!  
	 * @param nozoom On new streams client switch to 'no zoom' mode. This mode will allow you to use full zoom for streams detection.
	 * */
	public boolean play( String name, Rect r, String format, String url, boolean nozoom )
	{
		if( url == null || url.trim().isEmpty() ) {
			log.warn( "Cannot send 'play' command, because stream URL is not valid!" );
			return false;
		}
		
		if( name == null || name.trim().isEmpty() ) {
			log.warn( "Cannot send 'play' command, because stream name is not valid!" );
			return false;
		}
		
		VStream s = new VStream( name, r, format, url, nozoom );
		synchronized( streams )
		{
			// The stream is stored even when the service is not running, so it plays once the
			// service starts; a second call with the same name replaces it.
			streams.put( s.name, s ); 
		}

		return play( s );
	}
	
	/**
	 * Pause playback of stream (by name)
	 * */
	public boolean pause( String name )
	{
		synchronized( streams )
		{
			streams.remove( name );
		}
		
		if( !isRunning() )
			return false;
		
		return ttplay.command( "stop "+name );
	}
	
	protected boolean play( VStream s )
	{
		if( !isRunning() ) {
			log.warn( "Cannot send 'play' command, because service is not running!" );
			return false;
		}
		
		if( s.url == null || s.url.trim().isEmpty() ) {
			log.warn( "Cannot send 'play' command, because stream URL is not valid!" );
			return false;
		}
			
		StringBuilder sb = new StringBuilder( "play" );
		
		if( s.name != null && !s.name.trim().isEmpty() )
		{
			sb.append( " -n " );
			sb.append( s.name );
		}

		if( s.r != null && !s.r.isEmpty() )
		{
			sb.append( " -p " );
			sb.append( s.r.x );
			sb.append( " " );
			sb.append( s.r.y );
			
			sb.append( " -s " );
			sb.append( s.r.width );
			sb.append( " " );
			sb.append( s.r.height );
		}
		

		if( s.format != null && !s.format.trim().isEmpty() )
		{
			sb.append( " -f " );
			sb.append( s.format );
		}

		if( s.nozoom )
		{
			sb.append( " -z" );
		}
		
		sb.append( ' ' ).append( s.url );
		
		boolean res = ttplay.command( sb.toString() );
		
		// The render command is sent whether or not the play command succeeded.
		if( render_off ) // new streams come in disabled state, if rendering is disabled
			ttplay.command( "render "+s.name+" off" );
		
		return res;
	}
	
	
	static private TtPlay instance = null;
	
	/**
	 * To get instance of TtPlay controller, use this method
	 * */
	public static TtPlay getInstance()
	{
		synchronized( TtPlay.class )
		{
			if( instance == null )
				instance = new TtPlay();
		}
		return instance;
	}
	
	public void enableRender( boolean enable )
	{
		if( !isRunning() ) {
			this.render_off = !enable;
			return;
		}
		
		// Nothing is sent if the state is unchanged.
		if( this.render_off == !enable )
			return;
		
		synchronized( streams )
		{
			render_off = !enable;
			for( VStream s : streams.values() )
			{
				if( enable )
					ttplay.command( "render "+s.name+" on" );
					else
					ttplay.command( "render "+s.name+" off" );
			}
		}
	}
	
	/**
	 * Test main
	 */
	public static void main(String[] args) { 
		
		TtPlay ttplay = TtPlay.getInstance();
		ttplay.start(); 
		
		Shell sh = new ConsoleShell();
		sh.run();
		
		ttplay.stop();
	}

}
