/*
 * Links a Vantage button to boolean variables. Two input helpers send BTN commands over the
 * definition's VanProto, and three producer helpers publish the PRESS and RELEASE status reports.
 * The helpers are transient, so initialize builds them in both constructors and again in
 * readResolve after deserialization. getIODefs wraps them in five VanIODef entries keyed by vid.
 */
package com.welrator.vantage;

import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarBooleanHelper;

import java.io.IOException;

/**
 * VanButton
 */
public class VanButton extends VanLoadBase {
	
	/**
	 * These are not serialized, and without the rebuild in readResolve they would be null after
	 * loading.
	 */
	protected transient VarBooleanHelper inClick;
	protected transient VarBooleanHelper inPressRelease;
	protected transient ProducerHelper onPress;
	protected transient ProducerHelper onRelease;
	protected transient ProducerHelper onPressRelease;
	
	/** Constructor for deserialization */
	public VanButton() { initialize(); }
	
	/** Constructor */
	public VanButton( int vid, int master, String name, int keypad ) { 
		super( vid, master, name, keypad ); 
		initialize();
	}
	
	private void initialize()
	{
		inClick = new VarBooleanHelper( null, false ) {
			@Override
			protected void onData( long hint,boolean data ) {
				VanProto proto = vantage.getProto();
				// Only a true value sends BTN, so writing false does nothing. Nothing is sent
				// without a connected proto, and a send IOException is printed rather than passed
				// on.
				if( data && (proto != null) && proto.isConnected() ) {
					try {
						proto.send( "BTN "+vid+"\n", null );
					} catch(IOException ex) {
						ex.printStackTrace();
					}
				}
			}	
		};
		
		inPressRelease = new VarBooleanHelper( null, false ) {
			@Override
			protected void onData( long hint,boolean data ) {
				VanProto proto = vantage.getProto();
					
				if( (proto != null) && proto.isConnected()  ) {

					// true sends PRESS and false sends RELEASE, so this input follows a held
					// button state.
					if( data ) {
						try {
							proto.send( "BTN "+vid+" PRESS\n", null );
						} catch(IOException ex) {
							ex.printStackTrace();
						}
					} else {
						try {
							proto.send( "BTN "+vid+" RELEASE\n", null );
						} catch(IOException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		};
			
		onPress = new ProducerHelper( VarDef.BOOL, null, false );
		onRelease = new ProducerHelper( VarDef.BOOL, null, false );
		onPressRelease = new ProducerHelper( VarDef.BOOL, null, false );
	}
	
	/**
	 * Runs after deserialization has filled the non-transient fields, and re-creates the helpers
	 * that getIODefs and processStatus dereference.
	 */
	protected Object readResolve() {
		initialize();
		return this;
	}
	
	@Override
	protected void processStatus( String[] args ) {
		// args[2] carries the state word, so a status line with fewer than three parts throws
		// ArrayIndexOutOfBoundsException here.
		VanDef.log.info( "Button.processStatus: "+args[2] );
		
		// PRESS sets onPress true, onRelease false and onPressRelease true. RELEASE gives the
		// inverse. Any other word changes no output.
		if( "PRESS".equalsIgnoreCase( args[2] ) ) {
			onPress.set( Boolean.valueOf( true ) );
			onRelease.set( Boolean.valueOf( false ) );
			onPressRelease.set( Boolean.valueOf( true ) );
			return; 
		} 
			
		if( "RELEASE".equalsIgnoreCase( args[2] ) ) {
			onPress.set( Boolean.valueOf( false ) );
			onRelease.set( Boolean.valueOf( true ) );
			onPressRelease.set( Boolean.valueOf( false ) );
			return;
		} 
	}
	
	@Override
	public String toString() { return "Button[ vid="+vid+" name='"+name+"' ]"; }
	
	
	/**
	 * A lazy cache. Being transient, it is null again after deserialization and is rebuilt on
	 * first use.
	 */
	private transient VanIODef[] iodefs = null;
	
	@Override
	public synchronized VanIODef[] getIODefs() {
		
		if( iodefs == null ) {
		
			// For vid 12 the prefix is "But12.", giving ids such as "But12.click" and
			// "But12.onPress".
			String p = "But"+vid+".";
			
			iodefs = new VanIODef[5];
			// The first two entries pass a helper as the input and null as the output, while the
			// last three do the reverse.
			iodefs[0] = new VanIODef( p+"click", getName()+" Click", p+"Click", 2, inClick, null );
			iodefs[1] = new VanIODef( p+"pressRelease", getName()+" Press/Release", p+"PressRelease", 2, inPressRelease, null );
			iodefs[2] = new VanIODef( p+"onPress", getName()+" onPress", p+"onPress", 4, null, onPress );
			iodefs[3] = new VanIODef( p+"onRelease", getName()+" onRelease", p+"onRelease", 4, null, onRelease );
			iodefs[4] = new VanIODef( p+"onPressRelease", getName()+" onPress/Release", p+"onPressRelease", 4, null, onPressRelease );
			
		}

		return iodefs;
	}
	
	
	@Override
	public String getLoadType() {
		return "Button";
	}

	@Override
	protected Object clone() {
		// Going through the constructor gives the copy its own new helpers and an empty iodefs
		// cache.
		return new VanButton( getVid(), getMaster(), getName(), getArea() );
	}

	
}
