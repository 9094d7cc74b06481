/*
 * Holds the latest value of one output variable and delivers it to attached consumers in one of
 * three ways: at once, after a timer delay, or on the project's next idle pass. set() is the entry
 * point for new values. It drops null and, when dropEqualData is on, any value equal to prevValue,
 * then either calls sendNow directly or schedules the single SendDelayed task. pollData, onCtrl
 * event 1 and sendOnNextIdle mark a value as waiting, and onIdle flushes prevValue if the flag is
 * still set. The consumer list is swapped or copied under the object lock so consumer callbacks
 * run outside it, and each callback names thiz as the source. VarExpr exposes the same value to
 * expressions as a readable and writable LValue.
 */
package com.welrator.eib.ctrl;

import com.welrator.calc.CalcEnv;
import com.welrator.calc.Expr;
import com.welrator.calc.LValue;
import com.welrator.calc.LValueArray;
import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualConverter;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.Project;
import com.welrator.eib.VarComp;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/*
 * Class ProducerHelper
 * Overview:
 *	aux class for virtual producers (that is, inner connectors). 
 */
public class ProducerHelper implements EibVirtualProducer {
	protected static final Logger log =
		Logger.getLogger(ProducerHelper.class);

	/*
	 * Polling support defines
	 *
	 */
	public static class OnPollMethod {
		/**
		 * The constructor is private to this file, and the two public constants below are the only
		 * instances created here.
		 */
		private static final int DISABLED = 0;
		private static final int NEXTIDLE = 1;
		
		int method; 
		
		private OnPollMethod(int _method) {
			method = _method;
		}

		/**
		 * Compares by code, not identity; null never matches, so a helper with no polling policy
		 * fails both checks in pollData.
		 */
		public boolean equal(OnPollMethod m) {
			if(m == null || m.method != method)
				return false;
			return true;
		}
	}
	public final static OnPollMethod POLLING_DISABLED = new OnPollMethod(OnPollMethod.DISABLED);	
	public final static OnPollMethod POLLING_NEXTIDLE = new OnPollMethod(OnPollMethod.NEXTIDLE);		

	/*
	 **************************************** constructors *****************************
	 */
	private EibVirtualProducer thiz = null;
  	protected VarDef varDef = null;
  	/**
  	 * Raw list of EibVirtualConsumer. Additions, removals and swaps happen under the object lock,
  	 * and methods that notify consumers copy it first so callbacks can attach or detach without
  	 * disturbing the loop.
  	 */
  	protected LinkedList consumers = new LinkedList();
  	/**
  	 * When true, set() ignores a value that equals prevValue via equals(), so setting Boolean.TRUE
  	 * twice in a row notifies consumers once.
  	 */
  	protected boolean dropEqualData = true;
  	/**
  	 * Last accepted value; getData returns it and both delayed and idle sends deliver it, so a
  	 * later set() before the timer fires replaces what is sent.
  	 */
  	protected Object prevValue = null;
  	protected EibVirtualDevice vdev = null;
  	/**
  	 * Milliseconds handed to the timer; zero or less makes set() notify consumers synchronously.
  	 */
  	protected long delay = 0;
  	/**
  	 * Left null unless a constructor passes a policy; null makes pollData return false.
  	 */
  	protected OnPollMethod onPollMethod = null;
  	/**
  	 * Set while a value waits for an idle pass; sendNow clears it under the lock.
  	 */
  	protected boolean sendOnNextIdle = false;
  
	/**
	 * Every constructor sets thiz to this or to a given producer, which consumers then see as the
	 * source in onAttach, onData, onDetach and onChange. Options not passed keep the field
	 * defaults: duplicates dropped, no delay, no initial value, no polling policy.
	 */
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev) {
	    thiz = this;
	    varDef = _varDef;
	    vdev = _vdev;
    }
    
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, OnPollMethod method) {
	    thiz = this;
	    varDef = _varDef;
	    vdev = _vdev;
	    onPollMethod = method;
    }
    
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, long _sendDelay) {
	    thiz = this;
	    varDef = _varDef;
	    vdev = _vdev;
	    delay = _sendDelay;
    }
    
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, long _sendDelay, OnPollMethod method) {
	    thiz = this;
	    varDef = _varDef;
	    vdev = _vdev;
	    delay = _sendDelay;
	    onPollMethod = method;
    }
    
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, boolean _dropEqualData) {
	    thiz = this;
	    varDef = _varDef;
	    vdev = _vdev;
	    dropEqualData = _dropEqualData;
    }
    
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, boolean _dropEqualData, OnPollMethod method) {
	    thiz = this;
	    varDef = _varDef;
	    vdev = _vdev;
	    dropEqualData = _dropEqualData;
	    onPollMethod = method;
    }
    
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, 
						  	boolean _dropEqualData, long _sendDelay) {
	    thiz = this;
	    varDef = _varDef;
	    vdev = _vdev;
	    dropEqualData = _dropEqualData;
	    delay = _sendDelay;
    }
    
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, 
						  	boolean _dropEqualData, long _sendDelay, OnPollMethod method) {
	    thiz = this;
	    varDef = _varDef;
	    vdev = _vdev;
	    dropEqualData = _dropEqualData;
	    delay = _sendDelay;
	    onPollMethod = method;
    }
    
	/**
	 * An initial value lets pollData queue a send before any set(), and with dropEqualData a first
	 * set() of an equal value is dropped.
	 */
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, Object _initValue) {
	    thiz = this;
	    varDef = _varDef;
	    vdev = _vdev;
	    prevValue = _initValue;
    }
    
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, OnPollMethod method) {
	    thiz = this;
	    varDef = _varDef;
	    vdev = _vdev;
	    prevValue = _initValue;
	    onPollMethod = method;
    }
    
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, 
						  	Object _initValue, long _sendDelay) {
	    thiz = this;
	    varDef = _varDef;
	    vdev = _vdev;
	    prevValue = _initValue;
	    delay = _sendDelay;
    }
    
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, 
						  	Object _initValue, long _sendDelay, OnPollMethod method) {
	    thiz = this;
	    varDef = _varDef;
	    vdev = _vdev;
	    prevValue = _initValue;
	    delay = _sendDelay;
	    onPollMethod = method;
    }
    
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, 
							Object _initValue, boolean _dropEqualData) {
	    thiz = this;
	    varDef = _varDef;
	    vdev = _vdev;
	    dropEqualData = _dropEqualData;
	    prevValue = _initValue;
    }
    
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, 
							Object _initValue, boolean _dropEqualData, OnPollMethod method) {
	    thiz = this;
	    varDef = _varDef;
	    vdev = _vdev;
	    dropEqualData = _dropEqualData;
	    prevValue = _initValue;
	    onPollMethod = method;
    }
    
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, 
							Object _initValue, boolean _dropEqualData, long _sendDelay) {
	    thiz = this;
	    varDef = _varDef;
	    vdev = _vdev;
	    dropEqualData = _dropEqualData;
	    prevValue = _initValue;
	    delay = _sendDelay;
    }
    
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, 
							Object _initValue, boolean _dropEqualData, long _sendDelay, OnPollMethod method) {
	    thiz = this;
	    varDef = _varDef;
	    vdev = _vdev;
	    dropEqualData = _dropEqualData;
	    prevValue = _initValue;
	    delay = _sendDelay;
	    onPollMethod = method;
    }
    
	/**
	 * These variants let another producer own this helper and be reported to consumers as the
	 * source.
	 */
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev) {
	    thiz = _thiz;
	    varDef = _varDef;
	    vdev = _vdev;
    }
    
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, OnPollMethod method) {
	    thiz = _thiz;
	    varDef = _varDef;
	    vdev = _vdev;
	    onPollMethod = method;
    }
    
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, long _sendDelay) {
	    thiz = _thiz;
	    varDef = _varDef;
	    vdev = _vdev;
	    delay = _sendDelay;
    }
    
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, 
							long _sendDelay, OnPollMethod method) {
	    thiz = _thiz;
	    varDef = _varDef;
	    vdev = _vdev;
	    delay = _sendDelay;
	    onPollMethod = method;
    }
    
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, 
							boolean _dropEqualData) {
	    thiz = _thiz;
	    varDef = _varDef;
	    vdev = _vdev;
	    dropEqualData = _dropEqualData;
    }
    
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev,
							boolean _dropEqualData, OnPollMethod method) {
	    thiz = _thiz;
	    varDef = _varDef;
	    vdev = _vdev;
	    dropEqualData = _dropEqualData;
	    onPollMethod = method;
    }
    
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev,
							  boolean _dropEqualData, long _sendDelay) {
	    thiz = _thiz;
	    varDef = _varDef;
	    vdev = _vdev;
	    dropEqualData = _dropEqualData;
	    delay = _sendDelay;
    }
    
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev,
							boolean _dropEqualData, long _sendDelay, OnPollMethod method) {
	    thiz = _thiz;
	    varDef = _varDef;
	    vdev = _vdev;
	    dropEqualData = _dropEqualData;
	    delay = _sendDelay;
	    onPollMethod = method;
    }
    
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, 
							Object _initValue) {
	    thiz = _thiz;
	    varDef = _varDef;
	    vdev = _vdev;
	    prevValue = _initValue;
    }
    
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, 
							Object _initValue, OnPollMethod method) {
	    thiz = _thiz;
	    varDef = _varDef;
	    vdev = _vdev;
	    prevValue = _initValue;
	    onPollMethod = method;
    }
    
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, 
							Object _initValue, long _sendDelay) {
	    thiz = _thiz;
	    varDef = _varDef;
	    vdev = _vdev;
	    prevValue = _initValue;
	    delay = _sendDelay;
    }
    
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, 
							Object _initValue, long _sendDelay, OnPollMethod method) {
	    thiz = _thiz;
	    varDef = _varDef;
	    vdev = _vdev;
	    prevValue = _initValue;
	    delay = _sendDelay;
	    onPollMethod = method;
    }
    
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, 
							  Object _initValue, boolean _dropEqualData) {
	    thiz = _thiz;
	    varDef = _varDef;
	    vdev = _vdev;
	    dropEqualData = _dropEqualData;
	    prevValue = _initValue;
    }
    
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, 
							  Object _initValue, boolean _dropEqualData, OnPollMethod method) {
	    thiz = _thiz;
	    varDef = _varDef;
	    vdev = _vdev;
	    dropEqualData = _dropEqualData;
	    prevValue = _initValue;
	    onPollMethod = method;
    }
    
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, 
							  Object _initValue, boolean _dropEqualData, long _sendDelay) {
	    thiz = _thiz;
	    varDef = _varDef;
	    vdev = _vdev;
	    dropEqualData = _dropEqualData;
	    prevValue = _initValue;
	    delay = _sendDelay;
    }
    
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, 
							  Object _initValue, boolean _dropEqualData, long _sendDelay, OnPollMethod method) {
	    thiz = _thiz;
	    varDef = _varDef;
	    vdev = _vdev;
	    dropEqualData = _dropEqualData;
	    prevValue = _initValue;
	    delay = _sendDelay;
	    onPollMethod = method;
    }

	/*
	 **************************************** Public methods *****************************
	 */

	public EibVirtualDevice getVirtualDevice() { return vdev; }
	
  	/*
  	 * Method: EibVirtualProducer::getOutDef 
  	 */
 	public VarDef getOutDef() {
		return varDef;
	}	

	/*
	 * Method: EibVirtualProducer::canAttach.
	 * Checks if consumer can be attached to this producer
	 * return value:
	 * VarComp.NULL if consumer is null
	 * VarComp.OK otherwise
	 */
  	public VarComp canAttach(EibVirtualConsumer consumer) {
  		if(consumer == null)
  			return VarComp.NULL;
  		return VarComp.OK;
  	}

	/*
	 * set different output variable definition 
	 */
	public VarDef setOutDef(VarDef newOutDef) {
		// Returns the old definition; each consumer in the list at copy time gets onChange(thiz,
		// -1) so it can react to the new type.
		VarDef prev = varDef;
		varDef = newOutDef;
		// force out variable type change for all consumers
		LinkedList consumersCopy = new LinkedList();
		synchronized(this) {
			consumersCopy.addAll(consumers);			
		}
		for(Iterator iter=consumersCopy.iterator(); iter.hasNext();) {
			((EibVirtualConsumer)iter.next()).onChange(thiz,-1);
		}
		return prev;
	}
	
	public boolean getDropEqualData() { return dropEqualData;  }
	
	public void setDropEqualData(boolean drop) { dropEqualData = drop; }
	
	/*********************************** EibVirtualProducer interface methods **************************/
	
	/*
	 * Method: EibVirtualProducer::pollData() 
	 */
	public boolean pollData() {
		if(prevValue == null || onPollMethod == null)  return false; // no previous data or policy allows no sending
		if(POLLING_DISABLED.equal(onPollMethod))  return false;
		// Returns true only when a send was queued; the actual delivery happens later, when the
		// project calls onIdle.
		if(POLLING_NEXTIDLE.equal(onPollMethod)) {
			sendOnNextIdle = true;
			getProject().registerIdle(this);
			return true;
		}
		return false;
	}
	
	/*
	 * Method: EibVirtualProducer::getData() 
	 */
	public Object getData() { return prevValue; }
	
  	/*
  	 * Method: EibVirtualProducer::addConsumer() 
  	 */
	public void addConsumer(EibVirtualConsumer consumer, EibVirtualConverter converter) {
		if(consumer == null)  return;
		
		// An already attached consumer only gets its converter replaced: no second onAttach and no
		// duplicate entry in the list.
		if(consumers.contains(consumer)) {
			consumer.setConverter(thiz, converter);
			return;
		}
		
		synchronized(this) {
			consumers.add(consumer);
		}

		// Called outside the lock, after the consumer is already in the list.
		consumer.onAttach(thiz,converter);
		if(prevValue != null) {
			
		}
	}

	/*
  	 * Method: EibVirtualProducer::addConsumer() 
  	 */
	public void addConsumer(EibVirtualConsumer consumer) {
		addConsumer(consumer, null);
	}
	
	/*
  	 * Method: EibVirtualProducer::removeConsumer() 
  	 */
 	public void removeConsumer(EibVirtualConsumer consumer) {
		if(consumer == null)  return;
		
		boolean res;
		// onDetach fires only if the consumer was actually in the list, so removing the same
		// consumer twice detaches it once.
		synchronized(this) { res = consumers.remove(consumer); }
		if(res)
			consumer.onDetach(thiz);
	}

  	/*
  	 * Method: EibVirtualProducer::isConsumer() 
  	 */
 	public boolean isConsumer(EibVirtualConsumer consumer) {
		if(consumer == null)  return false;
		return consumers.contains(consumer);
	}
	
 	/*
  	 * Method: EibVirtualProducer::clearConsumers 
  	 */
	public void clearConsumers() {
		LinkedList temp;
		// Swapping in a fresh list under the lock means consumers added during the detach loop go
		// into the new list and are not detached.
		synchronized(this) {
			temp = consumers;
			consumers = new LinkedList();
		}		
		for(Iterator iter = temp.iterator(); iter.hasNext(); ) {
			EibVirtualConsumer  consumer= (EibVirtualConsumer) iter.next();
			consumer.onDetach(thiz);	
		}
		temp.clear();
	}

  	/*
  	 * Method: set 
  	 */
 	public boolean set(Object data) {
 		// The current time becomes the hint passed to each consumer's onData.
 		long hint = System.currentTimeMillis();
		return  set(hint, data);
	}
 	
 	
 	private void sendNow(long hint) {
 		//send data out
		
		LinkedList consumersCopy = new LinkedList();
		// Clearing the idle flag here means any send, immediate or delayed, satisfies a pending
		// idle send.
		synchronized(this) {
			sendOnNextIdle = false;
			consumersCopy.addAll(consumers);			
		}
		for(Iterator iter=consumersCopy.iterator(); iter.hasNext();) {
			((EibVirtualConsumer)iter.next()).onData(thiz, hint, prevValue);
		}
 	}
 	
 	/**
 	 * Cancels a pending delayed send and stores the value without notifying anyone; delivery waits
 	 * for onIdle with the flag still set, for example after onCtrl event 1 registers this helper.
 	 */
 	public void sendOnNextIdle(Object data) {
 		sendDelayed.cancelSend();
 		prevValue = data;
 		sendOnNextIdle = true;
 	}

  	/**
  	 * One timer task per helper. isActive stops a burst of set() calls within the delay from
  	 * scheduling it more than once, so consumers get only the value current when it fires.
  	 */
  	private class SendDelayed extends EibTimerTask {
  		boolean isActive = false;
		public synchronized void run() {
			ProducerHelper.this.sendNow(System.currentTimeMillis()); 
			isActive = false;
		}
		public synchronized boolean isActive() { return isActive; }
		public synchronized void cancelSend() {
			cancel();
			isActive = false;
		}
		/**
		 * While a send is pending this returns without scheduling. With delay 500, set(a) at 0 and
		 * set(b) at 200 schedule once, and consumers receive b at about 500.
		 */
		public synchronized void shedule(EibTimer timer, long delay) {
			if(isActive)  return;
			isActive = true;
			timer.schedule(this, delay);
		} 	
  	};
  	private SendDelayed sendDelayed = new SendDelayed();
  	
  	/*
  	 * Method: set 
  	 */
 	public boolean set(long hint, Object data) {
 		// Null is never accepted or sent, and the result is false whenever nothing was taken.
 		if(data == null)  return false;
 		if(dropEqualData && data.equals(prevValue))  return false; // request to drop duplicate data and new data is equal
 		if(delay > 0) {
 			//Make delayed data sending to all consumers 	
 			synchronized(sendDelayed) {  
 				// Storing the value and scheduling under the task's monitor keeps them in step
 				// with run() and cancelSend, which lock the same object.
 				prevValue = data;	
 				sendDelayed.shedule(EibTimer.getTimer(), delay);
 			}
 		} else {
 			//send data out ASAP
			prevValue = data;
			sendNow(hint);
 		}
		
		return true;
	}

  	/*
  	 * Method: onCtrl 
  	 * Handles a control event and passes it on to the device and all consumers
  	 */
	private transient long prevEventHint = -1;
  	public void onCtrl(long hint, int event, Object data) {
  		// check if recieve duplicate event via different paths
  		synchronized(this) {
  			// Each hint is handled once. After hint 100, a second arrival of 100 through another
  			// path, or any hint 99, is skipped.
  			if(hint <= prevEventHint)  return; // skip duplicates
  			prevEventHint = hint;
  		}
  		
  		// process event
  		switch(event) {
  			// Event 1 carries the Project as data; the helper registers for idle only when a value
  			// is waiting.
  			case 1:
  			//if we have data to send.
  				if(sendOnNextIdle) {
  					((Project)data).registerIdle(this);
  				}
  				break;
  			
  			case 2:
  				// Event 2 drops a pending delayed send; the value stays in prevValue but is not
  				// delivered.
  				sendDelayed.cancelSend();
  			default:
  		}
  		
  		// After local handling the event goes to the owning device first, then to each consumer in
  		// a copy of the list.
  		if(vdev != null) { vdev.onCtrl(hint,event,data); }
  		
		LinkedList consumersCopy = new LinkedList();
		synchronized(this) {
			consumersCopy.addAll(consumers);			
		}
		for(Iterator iter=consumersCopy.iterator(); iter != null && iter.hasNext();) {
			EibVirtualConsumer consumer = (EibVirtualConsumer)iter.next();
			consumer.onCtrl(hint, event, data);
		}
	}
  	/*
  	 * Method: onIdle 
  	 * Sends pending data, if any
  	 */
 	public boolean onIdle() {
 		// The result is read after sendNow has cleared the flag, so it is normally false both
 		// after a send and when nothing was pending.
 		if(sendOnNextIdle) {
 			sendNow(System.currentTimeMillis());
 		}
 		return sendOnNextIdle;
 	}
 	
  	/*
  	 * Method: getProject() 
  	 */
	public Project getProject() { return (vdev != null)?vdev.getProject():null; }

	/*
	 * VarExpr entryExpr - expression to set/get data on this entry. Supports LValue.  
	 */
	private transient Expr expr = null;
	/**
	 * Builds the VarExpr once and returns the same instance afterward; synchronized so that
	 * concurrent first calls create only one.
	 */
	public synchronized Expr getAsExpr() {
		if(expr == null) {
			expr = new VarExpr();
		}
		return expr;
	}
	private class VarExpr extends Expr implements LValue {
		public LValue evaluateLValue(CalcEnv env) {
			return this;
		}
		public Object evaluate(CalcEnv env) {
			return ProducerHelper.this.getData();
		}
		/**
		 * Writes pass through the output definition's convert and then the normal set path, so
		 * duplicate dropping and the delay still apply.
		 */
		public void set(CalcEnv env, Object value) {
			Object o = ProducerHelper.this.getOutDef().convert(value);
			ProducerHelper.this.set(o);
		}
		public Class getValueClass() {
			return ProducerHelper.this.getOutDef().getNativeJavaType();
		}
		public Object get(CalcEnv env){
			return ProducerHelper.this.getData();
		}
		/**
		 * Arrays, Lists and Strings count as indexable; for a String the size is its character
		 * count, so "abc" gives 3.
		 */
		public boolean isArray(CalcEnv env) {
			Object o = get(env);
			if(o == null) {
				return false;
			}
			if(o.getClass().isArray()) { return true; }
			if(o instanceof List) { return true; }
			if(o instanceof String) { return true; }
			return false;
		}
		public int getArraySize(CalcEnv env) {
			Object o = get(env);
			if(o == null) {
				return 0;
			}
			if(o.getClass().isArray()) { return Array.getLength(o); };
			if(o instanceof List) { return ((List)o).size(); }
			if(o instanceof String) { return ((String)o).length(); }
			return 0;
		}
		/**
		 * Wraps this expression and the index in an LValueArray; a negative index or one above
		 * getArraySize throws IndexOutOfBoundsException.
		 */
		public LValue getArrayLValue(CalcEnv env, int index) {
			if(index >= 0 && index <= getArraySize(env)){
				return new LValueArray(this, index);
			}
			throw new IndexOutOfBoundsException("index="+index);
		}
	}
	
}
