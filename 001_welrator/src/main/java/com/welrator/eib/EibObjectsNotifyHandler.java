/*
 * Callbacks for objects added to, removed from or modified in a Project. The MOD constants are the
 * hint values that EibObj.notify hands to Project.notify.
 */
package com.welrator.eib;

public interface EibObjectsNotifyHandler
{
  static final int MOD_UNKNOWN = 0;
  static final int MOD_NAME  = 1;
  static final int MOD_DESC  = 2;
  static final int MOD_ADDR  = 3;
  static final int MOD_TYPE  = 4;
  public void onModifyEibObj( Object sender, Project project, EibObj obj, int modify_hint );
  public void onAddEibObj( Object sender, Project project, EibObj obj );
  public void onRemoveEibObj( Object sender, Project project, EibObj obj );
}
