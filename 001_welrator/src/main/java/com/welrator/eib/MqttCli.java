/*
 * Connects a project to an MQTT broker and maps broker traffic onto project variables through
 * named subscribers and publishers. A control event with code 1 runs the init expression once,
 * obtains a channel from the linked MQTT service and connects, and code 2 releases that channel.
 * On every connect, each subscriber topic (with the optional prefix) is subscribed and the connect
 * expression runs. Incoming messages are routed to every subscriber whose topic and regular
 * expression match. The idle expression runs on idle calls. All three expressions are compiled
 * lazily against one shared static namespace.
 */
package com.welrator.eib;

import com.welrator.calc.Calc;
import com.welrator.calc.CalcEnv;
import com.welrator.calc.CalcException;
import com.welrator.calc.CompEnv;
import com.welrator.calc.CompileException;
import com.welrator.calc.CompiledExpr;
import com.welrator.calc.FunctionFactory;
import com.welrator.calc.SimpleNamespace;
import com.welrator.mqtt.MqttChannel;
import com.welrator.mqtt.MqttUtil;
import com.welrator.tp.comp.Logger;

import java.util.Comparator;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MqttCli extends EibObj implements CtrlIface, RtLogSrc,
	MqttChannel.ConnectionHandler,
	MqttChannel.SubscriptionHandler
{

	protected static final Logger log = Logger.getLogger( MqttCli.class );
	
	
	protected String name;
	protected String descr;

	protected String prefix;
	
	protected ObjId namespaceId = null;

	protected ObjId serviceId = null;
	protected EibContainer subscribers = new EibContainer();
	protected EibContainer publishers = new EibContainer();
	
	protected int rtLogLevel = 0;
	protected int rtLogDetails = 0;

	protected String exprInit = null;
	protected String exprConnect = null;
	protected String exprIdle = null;
	
	protected boolean idleAlways = false;
	
	// shared between CtrlIface... threads! 
	private transient volatile MqttChannel mqtt = null;
	
	public
	MqttCli( int id, String name, String descr ) {
		super( new ObjId( id ) );
		this.name = name;
		this.descr = descr;
		postInit();
	}
	
	public 
	MqttCli( String name, String descr ) {
		super( ObjId.genId() );
		this.name = name;
		this.descr = descr;
		postInit();
	}
	
	/**
	 * Rebuilds a client from its exported form. A publisher or subscriber whose name repeats an
	 * earlier one is logged and skipped, and the remaining entries are still added.
	 */
	public 
	MqttCli( String name, MqttCliExp exp ) {
		super( ObjId.genId() );
		this.name = name;
		this.descr = exp.descr;

		prefix = exp.prefix;

		rtLogLevel = exp.rtLogLevel;
		rtLogDetails = exp.rtLogDetails;

		exprInit = exp.exprInit;
		exprConnect = exp.exprConnect;
		exprIdle = exp.exprIdle;
		idleAlways = exp.idleAlways;
		
		if ( exp.publishers != null ) {
			for ( int i = 0; i < exp.publishers.length; i++ ) {
				try {
					addPublisher( 
						new MqttCliPub( exp.publishers[ i ] ) );
				} catch (EibDuplicateNameException ex) {
					log.error( "Dublicate Publisher Name! " + ex.getMessage(), ex );
				}
			}
		}
		
		if ( exp.subscribers != null ) {
			for ( int i = 0; i < exp.subscribers.length; i++ ) {
				try {
					addSubscriber( 
						new MqttCliSub( exp.subscribers[ i ] ) );
				} catch (EibDuplicateNameException ex) {
					log.error( "Dublicate Subscriber Name! " + ex.getMessage(), ex );
				}
			}
		}

		postInit();
	}

	public MqttCliExp
	getMqttCliExp() {
		return new MqttCliExp( this );
	}

	
	protected EibContainer[] 
	getContainers() {
		return new EibContainer[]{ subscribers, publishers };
	}
	
	
	/**
	 * Ensures the client owns a namespace in its project, reusing the stored one when it still
	 * exists. Otherwise it creates one named after the client with spaces turned into underscores,
	 * adding a numeric suffix until the name is free: "My Client" becomes "My_Client", then
	 * "My_Client1", "My_Client2" and so on. The subscriber and publisher variables are created
	 * only after namespaceId is set, so getNamespace already returns the new namespace during
	 * those calls. Without a project nothing is created.
	 */
	@Override
	protected void
	attach( EibObj parent ) {
		super.attach( parent );
		
		Project prj = getProject();
		if ( prj == null )
			return;
		
		if ( namespaceId != null ) {
			if ( prj.getNamespace( namespaceId ) != null )
				return;
			// BUG!!! Can't be...
			log.fatal( "BUG! Corrensponding Namespace is deleted!!! Try to create new one!" );
			namespaceId = null;
		}
		
		// Создаем скрытый Namespace для переменных создаваемых по Subscribe
		String nsName = getName().trim().replace( ' ', '_' );
		// Create a Free unique Name
		String nsFreeName = nsName;
		int suffix = 1;
		while ( prj.getNamespace( nsFreeName ) != null ) {
			nsFreeName = nsName + Integer.toString( suffix++ );
		}
		Namespace ns = new Namespace( nsFreeName, 
			"MqttCli-Namespace for " + getName(), true );
		try {
			prj.addNamespace( ns );
		} catch (EibDuplicateNameException ex) {
			log.fatal( "Unable to create hidden namespace! " + ns, ex );
			return ;
		}
		
		namespaceId = ns.getId();
		
		Iterator<MqttCliIO> iter = subscribers.iterator();
		while ( iter.hasNext() ) {
			iter.next().checkAndCreateVariable();
		}

		iter = publishers.iterator();
		while ( iter.hasNext() ) {
			iter.next().checkAndCreateVariable();
		}
		
	}
	
	@Override
	protected void
	detach() {
		super.detach();
	}
	
	/**
	 * Lets every subscriber and publisher clean up first, then deletes the client's own namespace
	 * from the project and clears its id.
	 */
	protected void
	onRemove() {
		Iterator<MqttCliIO> iter;
		
		iter = subscribers.iterator();
		while ( iter.hasNext() ) {
			iter.next().onRemove();
		}

		iter = publishers.iterator();
		while ( iter.hasNext() ) {
			iter.next().onRemove();
		}
		
		if ( namespaceId != null ) {
			// Обычно SubscriberVars создаются внутри скрытого Namespace
			// и при удалении потребуется удалить Namespace
			Project prj = getProject();
			Namespace ns = getNamespace();
			if ( prj != null && ns != null )
				prj.removeNamespace( ns );

			namespaceId = null;
		}
		
	}
	
	public String getName() { return name; }
	/**
	 * Renames the client and, when it owns a namespace, tries to rename that namespace to match
	 * using the same underscore and suffix scheme as attach. The search stops at the first free
	 * name or at the client's own namespace; in the latter case the namespace already carries the
	 * wanted name and is left alone. Notifies with code 1, while setDescr uses code 2.
	 */
	public void setName( String name ) { 
		this.name = name;
		
		Project prj = getProject();
		Namespace ns = getNamespace();
		if ( ns != null && prj != null ) {
			// if namespace needs renaming
			String nsName = name.trim().replace( ' ', '_' );
			String nsFreeName = nsName;
			Namespace foundNs = null;
			int suffix = 1;
			while ( true ) {
				foundNs = prj.getNamespace( nsFreeName );
				if ( foundNs == null || foundNs == ns )
					break;
				nsFreeName = nsName + Integer.toString( suffix++ );
			}
			if ( foundNs == null ) {
				ns.setName( nsFreeName );
			}
		}

		notify( 1 );
	}

	public String getDescr() { return descr; }
	public void setDescr( String descr) { 
		this.descr = descr; 
		notify( 2 );
	}

	public String getPrefix() { 
		return prefix; 
	}
	
	/**
	 * The prefix is trimmed. A null prefix means topics are used exactly as stored.
	 */
	public void setPrefix( String prefix) { 
		if ( prefix != null )
			prefix = prefix.trim();
		this.prefix = prefix; 
	}

	
	@Override
	public String getDisplayName() {
		return "MqttCli[ '" + getName() + "' ]";
	}
	
	/**
	 * Resolves the namespace by id on each call. It is null until attach has created it or while
	 * the client is outside a project.
	 */
	public Namespace getNamespace() {
		Project prj = getProject();
		if ( prj != null && namespaceId != null ) {
			return prj.getNamespace( namespaceId );
		}
		return null;
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//
//    CTRL-IFACE to start and stop the client
//
////////////////////////////////////////////////////////////////////////////////////////////////////

	private transient long prevEventHint = -1;
	
	/**
	 * Hints must increase: prevEventHint starts at -1, so hint 0 is handled, a repeated 0 or any
	 * lower hint is dropped. The check runs under the lock, so two threads delivering the same
	 * hint cannot both act. Event 1 initializes, fetches and connects a channel only if none is
	 * held, and registers for idle calls; the data argument must then be the Project. Event 2
	 * hands the channel back to the service.
	 */
	@Override
	public
	void onCtrl( long hint, int event, Object data ) {
		synchronized ( this ) {
			if ( hint <= prevEventHint ) 
				return; // already processed 
			prevEventHint = hint;
		}
		ExtServiceMqtt mqttSvc = (ExtServiceMqtt) getService();
		switch( event ) {
		case 1:
			initialize();
			if ( mqtt == null ) {
				try {
					mqtt = (MqttChannel) mqttSvc.getChannel( false );
					mqtt.setConnectionHandler( this );
					mqtt.connect();
				} catch ( Throwable t ) {
					log.fatal( "Unable to get MQTT channel from service: " + t.getMessage(), t );
				}
			}
			// register interface for idle events
			((Project)data).registerIdle( this );
			break;
		case 2:
			if ( mqtt != null ) {
				mqttSvc.releaseChannel( mqtt );
				mqtt = null;
			}
			break;
		}
	}
	
	/**
	 * Returns false only when there is no usable idle expression; otherwise it returns true, even
	 * when evaluation was skipped because the client is offline and idleAlways is false, or when
	 * evaluation failed. Evaluation errors are logged and, if rtLogLevel is non-zero, written to
	 * the project runtime log.
	 */
	@Override
	public
	boolean onIdle() {
		
		CompiledExpr e = compileExprIdle();
		if ( e == null )
			return false;
		
		if ( idleAlways || isConnected() ) {
		
			CalcEnv env = new CalcEnv();
			env.setStaticNamespace( getStaticNamespace() );
	
			env.addNamespace( FunctionFactory.getUtilsNs() );
			env.addNamespace( getProject() );

			env.addNamespace( getNamespace() );
			
			Object res = null;
			try {
				res = e.eval( env ); 
			} catch( CalcException ce ) {
				log.error( ce.describeError(), ce );
				if ( getProject() != null && getRtLogLevel() != 0 )
					getProject().rtLog( getRtLogLevel(), 
						new RtLogSrcHelper( getRtLogSrcName() + ".exprIdle" ), null, ce.describeError() );
			}
		}
		
		return true;
	}

	
////////////////////////////////////////////////////////////////////////////////////////////////////
//
//    Subscribers Collection
//
////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean addSubscriber( MqttCliSub obj ) 
		throws EibDuplicateNameException 
	{
		// Names are unique per collection; the check is a linear scan by name before adding.
		if ( getSubscriber( obj.getName() ) != null ) {
			throw new EibDuplicateNameException(
				"MqttCli Subscriber '" + obj.getName() + "' is duplicated in " + getDisplayName() + "!" );
		}
		return subscribers.add( obj );
	}

	/**
	 * Linear search by exact, case-sensitive name; subName must not be null because equals is
	 * called on it.
	 */
	public MqttCliSub getSubscriber( String subName ) {
		Iterator<MqttCliSub> iter = subscribers.iterator();
		while ( iter.hasNext() ) {
			MqttCliSub sub = iter.next();
			if ( subName.equals( sub.getName() ) ) 
				return sub;
		}
		return null;
	}
	
	public MqttCliSub getSubscriber( ObjId subId ) {
		return ( MqttCliSub ) subscribers.get ( subId );
	}
	
	public MqttCliSub removeSubscriber( MqttCliSub obj ) {
		// Looks up the stored instance first, so onRemove runs on the object the container
		// actually holds; returns null when it is not a member.
		obj = ( MqttCliSub ) subscribers.get ( obj );
		if ( obj == null )
			return null;
		obj.onRemove();
		subscribers.remove ( obj );
		return obj;
	}
	
	/**
	 * Empties both collections, calling onRemove on each item before removing it through the
	 * iterator. Unlike onRemove, it leaves the client's namespace in place.
	 */
	public void removeAll () {
		Iterator<MqttCliIO> iter;
		iter = subscribers.iterator();
		while ( iter.hasNext() ) {
			MqttCliIO obj = iter.next();
			obj.onRemove();
			iter.remove();
		}

		iter = publishers.iterator();
		while ( iter.hasNext() ) {
			MqttCliIO obj = iter.next();
			obj.onRemove();
			iter.remove();
		}
	}
	
	public Iterator subscribers () {
		return subscribers.iterator();
	}
	
	public Iterator subscribers ( Comparator comp ) {
		return subscribers.iterator( comp );
	}
	
	public int getSubscribersCount() {
		return subscribers.size();
	}

	
////////////////////////////////////////////////////////////////////////////////////////////////////
//
//    Publishers Collection
//
////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean addPublisher( MqttCliPub obj ) 
		throws EibDuplicateNameException 
	{
		// Same uniqueness rule as for subscribers, checked only within the publishers collection.
		if ( getPublisher( obj.getName() ) != null ) {
			throw new EibDuplicateNameException(
				"MqttCli Publisher '" + obj.getName() + "' is duplicated in " + getDisplayName() + "!" );
		}
		return publishers.add( obj );
	}

	public MqttCliPub getPublisher( String pubName ) {
		Iterator<MqttCliPub> iter = publishers.iterator();
		while ( iter.hasNext() ) {
			MqttCliPub pub = iter.next();
			if ( pubName.equals( pub.getName() ) ) 
				return pub;
		}
		return null;
	}
	
	public MqttCliPub getPublisher( ObjId pubId ) {
		return ( MqttCliPub ) publishers.get ( pubId );
	}
	
	public MqttCliPub removePublisher( MqttCliPub obj ) {
		obj = ( MqttCliPub ) publishers.get ( obj );
		if ( obj == null )
			return null;
		obj.onRemove();
		publishers.remove ( obj );
		return obj;
	}
	
	public Iterator publishers () {
		return publishers.iterator();
	}
	
	public Iterator publishers ( Comparator comp ) {
		return publishers.iterator( comp );
	}
	
	public int getPublishersCount() {
		return publishers.size();
	}

	public
	boolean isServiceCompatible( ExtService service ) {
		if ( service == null ) 
			return false;
		// Compatibility is decided solely by the service type being "MQTT", ignoring case.
		if ( "MQTT".equalsIgnoreCase( service.getType() ) )
			return true;
		return false;
	}
		
	public
	ExtService getService() {
		// Only the service id is stored; the object is looked up in the project on each call.
		if ( serviceId == null ) 
			return null;
		Project prj = getProject();
		if ( prj != null ) {
			return (ExtService) prj.get( serviceId );
		}
		return null;
	}
	
	public
	void setService( ExtService service ) {
		
		// Null unlinks the service. An incompatible service is ignored and the previous link kept.
		if ( service == null ) {
			serviceId = null;
			return;
		}
		if ( ! isServiceCompatible( service ) ) 
			return;
		serviceId = service.getId(); 
	}
	
	public 
	String getExprInit() {
		return exprInit;
	}
	
	public 
	void setExprInit( String expr ) {
		// Clearing the cached compiled form and its error flag makes the next compileExprInit
		// rebuild the static namespace and compile the new text.
		this.exprInit = expr;
		// переменные используемые для кеширования 
		compExprInit = null;
		compExprInitError = false;
	}
	
	public 
	String getExprConnect() {
		return exprConnect;
	}
	
	public 
	void setExprConnect( String expr ) {
		// Resets the cache so the new text is compiled on next use.
		this.exprConnect = expr;
		// переменные используемые для кеширования 
		compExprConnect = null;
		compExprConnectError = false;
	}
	
	public 
	String getExprIdle() {
		return exprIdle;
	}

	public 
	void setExprIdle( String expr ) {
		// Resets the cache so the new text is compiled on next use.
		this.exprIdle = expr;
		// переменные используемые для кеширования 
		compExprIdle = null;
		compExprIdleError = false;
	}
	
	public 
	boolean getIdleAlways() {
		return idleAlways;
	}

	public 
	boolean isIdleAlways() {
		return idleAlways;
	}

	public 
	void setIdleAlways( boolean idleAlways ) {
		this.idleAlways = idleAlways;
	}

	private transient SimpleNamespace staticNamespace = null;
	
	private transient CompiledExpr compExprInit = null;
	private transient boolean compExprInitError = false;

	
	/**
	 * Compiles exprInit once and caches the result. A failed compile, or a null expression, sets
	 * the error flag, so later calls return null at once instead of retrying until setExprInit
	 * clears it. The static namespace with runtime functions is created here before the null
	 * check, so it exists even when there is no init expression. Compile errors go to the log and,
	 * when rtLogLevel is non-zero, to the project runtime log.
	 */
	protected
	synchronized
	CompiledExpr compileExprInit() {
		if ( compExprInit == null ) {
			if ( compExprInitError )
				return null;

			staticNamespace = new SimpleNamespace();
			FunctionFactory.addRuntime(  staticNamespace, this );
			
			if ( exprInit == null ) {
				compExprInitError = true;
				return null;
			}
			
			CompEnv env = new CompEnv();
			env.setStaticNamespace( staticNamespace );
			
			try { 
				compExprInit = Calc.compile( env, exprInit  );
			} catch ( CompileException ce ) {
				log.error( ce.describeError(), ce );
				compExprInit = null;
				compExprInitError = true;
				if ( getProject() != null && getRtLogLevel() != 0 )
					getProject().rtLog( getRtLogLevel(), 
						new RtLogSrcHelper( getRtLogSrcName() + ".exprInit" ), null, ce.describeError() );
				return null;
			}
			
			if ( log.isDebugEnabled() ) {
				log.debug( "Compiled Result Expr=" + compExprInit );
			}
		}
		return compExprInit;
	}

	protected
	SimpleNamespace getStaticNamespace() {
		// Calling compileExprInit guarantees the static namespace has been created before it is
		// returned.
		compileExprInit();
		return this.staticNamespace;
	}
	
	
	
	
	private transient CompiledExpr compExprConnect = null;
	private transient boolean compExprConnectError = false;
	
	/**
	 * Same caching scheme as compileExprInit, compiled against the shared static namespace.
	 */
	protected
	CompiledExpr compileExprConnect() {
		if ( compExprConnect == null ) {
			if ( compExprConnectError )
				return null;

			if ( exprConnect == null ) {
				compExprConnectError = true;
				return null;
			}
			
			CompEnv env = new CompEnv();
			env.setStaticNamespace( getStaticNamespace() );
			
			try { 
				compExprConnect = Calc.compile( env, exprConnect  );
			} catch ( CompileException ce ) {
				log.error( ce.describeError(), ce );
				compExprConnect = null;
				compExprConnectError = true;
				if ( getProject() != null && getRtLogLevel() != 0 )
					getProject().rtLog( getRtLogLevel(), 
						new RtLogSrcHelper( getRtLogSrcName() + ".exprConnect" ), null, ce.describeError() );
				return null;
			}
			
			if ( log.isDebugEnabled() ) {
				log.debug( "Compiled Result Expr=" + compExprConnect );
			}
		}
		return compExprConnect;
	}
	
	
	private transient CompiledExpr compExprIdle = null;
	private transient boolean compExprIdleError = false;
	
	/**
	 * Same caching scheme as compileExprInit, compiled against the shared static namespace.
	 */
	protected
	CompiledExpr compileExprIdle() {
		if ( compExprIdle == null ) {
			if ( compExprIdleError )
				return null;

			if ( exprIdle == null ) {
				compExprIdleError = true;
				return null;
			}
			
			CompEnv env = new CompEnv();
			env.setStaticNamespace( getStaticNamespace() );
			
			try { 
				compExprIdle = Calc.compile( env, exprIdle  );
			} catch ( CompileException ce ) {
				log.error( ce.describeError(), ce );
				compExprIdle = null;
				compExprIdleError = true;
				if ( getProject() != null && getRtLogLevel() != 0 )
					getProject().rtLog( getRtLogLevel(), 
						new RtLogSrcHelper( getRtLogSrcName() + ".exprIdle" ), null, ce.describeError() );
				return null;
			}
			
			if ( log.isDebugEnabled() ) {
				log.debug( "Compiled Result Expr=" + compExprIdle );
			}
		}
		return compExprIdle;
	}
	
	private transient boolean isInitialized = false;
	
	/**
	 * Runs the init expression at most once per instance. The flag is set before evaluation, so a
	 * failing expression is not retried. The evaluation environment combines the static namespace,
	 * the utility functions, the project and the client's own namespace, the same set used for the
	 * connect and idle expressions.
	 */
	private
	synchronized
	void initialize() {
		if ( isInitialized )
			return ;
		isInitialized = true;
		
		CompiledExpr e = compileExprInit();
		if ( e != null ) {
			CalcEnv env = new CalcEnv();
			env.setStaticNamespace( getStaticNamespace() );
	
			env.addNamespace( FunctionFactory.getUtilsNs() );
			env.addNamespace( getProject() );

			env.addNamespace( getNamespace() );

			Object res = null;
			try {
				res = e.eval( env ); 
			} catch( CalcException ce ) {
				log.error( ce.describeError(), ce );
				if ( getProject() != null && getRtLogLevel() != 0 )
					getProject().rtLog( getRtLogLevel(), 
						new RtLogSrcHelper( getRtLogSrcName() + ".exprInit" ), null, ce.describeError() );
			}
		}
	}
	
	
	public synchronized
	boolean isConnected() {
		// The volatile field is copied into a local so the null check and the call see the same
		// channel even if event 2 clears the field meanwhile.
		MqttChannel m = mqtt;
		if ( m != null )
			return m.isConnected();
		return false;
	}
	
	/**
	 * Subscribes again on every connect. Blank or null topics are skipped, and the prefix is
	 * prepended: prefix "home/" and topic " lamp " subscribe "home/lamp". The connect expression
	 * runs after the subscriptions have been requested.
	 */
	@Override
	public
	void onConnect() {
		
		MqttChannel m = mqtt;
		if ( m == null )
			return;
		
		Iterator<MqttCliSub> iter = subscribers();
		while ( iter.hasNext() ) {
			MqttCliSub sub = iter.next();
			String topic = sub.getTopic();
			if ( topic == null )
				continue;
			topic = topic.trim();
			if ( topic.isEmpty() )
				continue;
			if ( prefix != null ) {
				topic = prefix + topic;
			}
			m.subscribe( topic, this );
		}
		
		CompiledExpr e = compileExprConnect();
		if ( e != null ) {
			CalcEnv env = new CalcEnv();
			env.setStaticNamespace( getStaticNamespace() );
	
			env.addNamespace( FunctionFactory.getUtilsNs() );
			env.addNamespace( getProject() );

			env.addNamespace( getNamespace() );
			
			Object res = null;
			try {
				res = e.eval( env ); 
			} catch( CalcException ce ) {
				log.error( ce.describeError(), ce );
				if ( getProject() != null && getRtLogLevel() != 0 )
					getProject().rtLog( getRtLogLevel(), 
						new RtLogSrcHelper( getRtLogSrcName() + ".exprConnect" ), null, ce.describeError() );
			}
		}
	}
	
	@Override
	public
	void onDisconnect() {
	}
	
	/**
	 * Adds the prefix, serializes the message to bytes and sends it. Returns false when no channel
	 * is held.
	 */
	protected
	boolean publish( String topic, Object message, boolean retain, int quos ) {
		MqttChannel c = mqtt;
		if ( c != null ) {
			if ( prefix != null ) {
				topic = prefix + topic;
			}
			byte payload[] = SerialCommTransmitter.convertToBytes( message, true, 1 );
			return c.publish( topic, payload, retain, quos );
		} else {
			return false;
		}
	}
	
	@Override
	public 
	void onReceive( String topic, byte[] message ) {
		
		// Strips as many leading characters as the prefix has, so "home/lamp" with prefix "home/"
		// becomes "lamp" before matching against the stored subscriber topics.
		if ( prefix != null ) {
			topic = topic.substring( prefix.length() );
		}
		
		// Every subscriber is checked, so one message can reach several of them. Each must match
		// the topic filter and have a pattern found anywhere in the payload. Detail level 3 or
		// higher logs each match to the runtime log.
		CharSequence cmessage = new ByteCharSequence( message );
		Iterator iter = subscribers();
		while ( iter.hasNext() ) {
			MqttCliSub sub = (MqttCliSub) iter.next();
			
			if ( sub.getTopic() == null || sub.getTopic().isEmpty() )
				continue;
			if ( ! MqttUtil.topicMatch( sub.getTopic(), topic ) )
				continue;
			
			Pattern p = sub.getPattern();
			if ( p == null )
				continue;
			
			Matcher matcher = p.matcher( cmessage );
			if ( matcher.find() ) {
				if ( log.isDebugEnabled() )
					log.debug( "Valid RegExp matcher for subscriber name='" + sub.getDisplayName() );
				if ( getRtLogDetails() >= 3 )
					getProject().rtLog( getRtLogLevel(), this, 
						"Valid RegExp matcher for subscriber name='" + sub.getDisplayName() );
				// Catching everything here keeps a failing subscriber from stopping delivery to
				// the rest.
				try {
					sub.onReceive( topic, matcher, message );
				} catch ( Throwable t ) {
					log.error( "BUG! Error in application level: " + t.getMessage(), t );
				}
			}
		}
	}

	@Override
	public 
	String getRtLogSrcName() {
		return getDisplayName();
	}
	@Override
	public int getRtLogLevel() 
		{ return rtLogLevel; }
	@Override
	public void setRtLogLevel(int level) 
		{ rtLogLevel = level; }
	@Override
	public int getRtLogDetails() 
		{ return rtLogDetails; }
	@Override
	public void setRtLogDetails(int level) 
		{ rtLogDetails = level; }
	@Override
	public String getRtLogFormatter() 
		{ return null; }
	/**
	 * Formatter changes are ignored and getRtLogFormatter always returns null.
	 */
	@Override
	public void setRtLogFormatter(String formatter) {
		// do nothing
	}
	

	// for dump received data
	public static
	String dump( byte[] buffer, int pos, int len ) {
		StringBuilder sb = new StringBuilder();
		int cur = 0;
		int i;
		
		while ( cur < len ) {
			sb.append( String.format( "%04x:", cur ) );
			for ( i = 0; i < 16; i++ ) {
				if ( ( cur + i ) < len )
					sb.append( String.format( " %02x", buffer[ pos + cur + i ] & 0xFF ) );
				else
					sb.append( "   " );
			}
			sb.append( " - " );
			for ( i = 0; i < 16; i++ ) {
				if ( ( cur + i ) < len ) {
					char ch = (char) ( buffer[ pos + cur + i ] & 0xFF );
					if ( ch > 31 && ch < 128 )
						sb.append( ch );
					else
						sb.append( '.' );
				}
			}
			sb.append( "\n" );
			cur += 16;
		}
		return  sb.toString();
	}
	
	public static
	String dump( byte[] buffer ) {
		return dump( buffer, 0, buffer.length );
	}
	
	/**
	 * Optimized for Regex on String from bytes buffer 
	 */
	private static 
	class ByteCharSequence implements CharSequence {
		
		byte[] buffer;
		int start;
		int end;
		
		ByteCharSequence( byte[] buffer, int start, int end ) {
			this.buffer = buffer;
			this.start = start;
			this.end = end;
		}
		
		ByteCharSequence( byte[] buffer ) {
			this( buffer, 0, buffer.length );
		}
		
		@Override
		public int length() {
			return end - start;
		}

		@Override
		public char charAt(int index) {
			if ( index < 0 || index >= length() )
				throw new IndexOutOfBoundsException( Integer.toString( index ) );
			return (char) ( buffer[ start + index ] & 0xFF );
		}

		/**
		 * Checks bounds relative to this window and returns a new window over the same array, so
		 * no bytes are copied.
		 */
		@Override
		public CharSequence subSequence(int sstart, int send) {
			int l;
			if ( sstart < 0 || sstart > ( l = length() ) )
				throw new IndexOutOfBoundsException( "start=" + sstart );
			if ( send < sstart || send > l )
				throw new IndexOutOfBoundsException( "end=" + send );
			return new ByteCharSequence( buffer, start + sstart, start + send );
		}
		
		private transient String toString = null;
		
		/**
		 * Converts once by appending this sequence to a builder, then caches the String.
		 */
		@Override
		public String toString() {
			if ( toString == null ) {
				StringBuilder sb = new StringBuilder( length() );
				sb.append( this );
				toString = sb.toString();
			}
			return toString;
		}
	}

	
	
}
