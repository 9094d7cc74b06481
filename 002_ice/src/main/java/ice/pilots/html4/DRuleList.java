package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

	public class DRuleList extends DynamicList 
	implements CSSRuleList{
		/**
		 * Initial array size; doubled whenever it fills, e.g. 16 to 32 to 64.
		 */
		private int capacity = 16;
		private int length;
		private DCSSRule rules[];

		DRuleList(){
			rules = new DCSSRule[capacity];
		}

		public int getLength(){
			return length;
		}

		public CSSRule item(int ix){
			// Out-of-range indexes return null instead of throwing, which script_item passes on to
			// scripts.
			if (ix < 0 || ix >= length){
				return null;
			}
			return rules[ix];
		}
		
		protected Object script_item(int ix){
			return item(ix);
		}
		
		protected Object script_namedItem(String nm){
			return null; // Not implemented
		}

		public int insertRule(String str, int ix){
			// Always returns 0 and adds no rule.
			return 0; // Not implemented
		}

		public void deleteRule(int ix){
			if (ix < 0 || ix >= length){
				return;
			}
			// Shifts the later rules left by one; the freed last slot is set to null so the
			// removed rule is not kept by the array.
			for (int i = ix; i < length - 1; i++){
				rules[i] = rules[i+1];
			}
			rules[length-1] = null;
			length--;
		}

		void addRule(DCSSRule r){
			if (length == capacity){
				capacity *= 2;
				DCSSRule nr[] = new DCSSRule[capacity];
				System.arraycopy(rules, 0, nr, 0, length);
				rules = nr;
			}
			// Growth happens before the store, so length never goes past capacity.
			rules[length++] = r;
		}

		String getCssText(){
			StringBuffer txt = new StringBuffer();
			for (int i = 0; i < length; i++){
				// Rules are joined with no separator between them.
				txt.append(rules[i].getCssText());
			}
			return txt.toString();
		}			

		
		//-------------------------------------------------------
		// JavaScript Member Map Support (used in values, too)
		//-------------------------------------------------------

		/** Member type flags. */
		private static final int
		DT_SET = 0x1000,                    // setter method
		DT_GET = 0x2000,                    // getter method
		DT_FUN = 0x4000,                    // other method
		DT_MTH = DT_FUN | DT_GET | DT_SET,  // any method
		DT_VAR = 0x8000;                    // property

		/** Result of setDynamicValue for members that cannot be set. */
		private static final int VALUE_READ_ONLY = 2;
		    
		/** Cache of special method names. */
		private static final String 
		dm_InsertRule = "insertRule",
		dm_DeleteRule = "deleteRule";
		
		/** Special method codes. */
		private static final int
		gm_InsertRule = 1,
		gm_DeleteRule = 2;
		
		// The important methods.
		
		/**
		 * {@inheritDoc}
		 * <p>
		 * <b>Warning:</b> This method should not be overridden.
		 */
		public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
			int code = memberCode(name);
			// Only the two rule methods are known members, both DT_FUN, so the getter and setter
			// branches and the DT_VAR branches are never taken.
			if ((code & DT_FUN) != 0)
				return execDynamicMethod(code & ~DT_FUN, args, env);
			if ((code & DT_GET) != 0)
				return null;
			if ((code & DT_SET) != 0)
				return DynamicObject.VOID_MARK;
			return super.execDynamicMethod(name, args, env);
		}
		
		/**
		 * {@inheritDoc}
		 * <p>
		 * <b>Warning:</b> This method should not be overridden.
		 */
		public Object getDynamicValue(String name) {
			int code = memberCode(name);
			if ((code & DT_MTH) != 0)
				return DynamicObject.METHOD_MARK;
			if ((code & DT_VAR) != 0)
				return null;
			return super.getDynamicValue(name);
		}
		
		/**
		 * {@inheritDoc}
		 * <p>
		 * <b>Warning:</b> This method should not be overridden.
		 */
		public int setDynamicValue(String name, Object value, DynEnv env) {
			int code = memberCode(name);
			if ((code & DT_MTH) != 0)
				return VALUE_READ_ONLY;
			if ((code & DT_VAR) != 0)
				return VALUE_READ_ONLY;
			return super.setDynamicValue(name, value, env);
		}
		
		// The following subdispatch methods should not be overloaded.
		// The method dispatcher is invoked by execDynamicMethod().
		
		private Object getDynamicValue(int code) {
			return null; // No value
		}
		
		private int setDynamicValue(int code, Object value, DynEnv env) {
			return VALUE_READ_ONLY; // avoid error
		}
		
		private Object execDynamicMethod(int code, Object[] args, DynEnv env) {
			switch (code) {
			// insertRule reads two arguments and deleteRule one, with no length check on args.
			case gm_InsertRule: return DynEnv.wrapInt(insertRule(env.toStr(args[0]), env.toInt(args[1])));
			case gm_DeleteRule: deleteRule(env.toInt(args[0])); return DynamicObject.VOID_MARK;
			default           : return DynamicObject.VOID_MARK; // avoid error
			}
		}
		
		/** Returns an int encoding the member type, or 0 if no such member. */
		private static int memberCode(String name) {
			String leading_string = null;
			int code = 0;
			
			switch (name.length()) {
			case 10: // insertRule, deleteRule
				switch (name.charAt(0)) {
				// Both names are 10 letters, so the first character picks the candidate and equals
				// confirms it.
				case 'i': leading_string = dm_InsertRule; code = gm_InsertRule | DT_FUN; break;
				case 'd': leading_string = dm_DeleteRule; code = gm_DeleteRule | DT_FUN; break;
				}
				break;
			}
			
			if (leading_string != null && leading_string.equals(name))
				return code;
			return 0;
		}
	}
