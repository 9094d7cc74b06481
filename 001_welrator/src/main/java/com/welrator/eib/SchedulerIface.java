/*
 * Local scheduler contract: it lists load definitions, reads and replaces the schedules of a load,
 * and exposes the site coordinates and the controller clock and time zone. It also sends a numeric
 * or text value to a load.
 */
package com.welrator.eib;

import java.util.TimeZone;

public interface SchedulerIface {
	public LoadDefIface[] getLoadDefsArray();
	public LoadDefIface getLoadDef(ObjId id);
	
	public Schedule[] getSchedules(ObjId sourceId);
	public void delSchedule(ObjId loadDefId, int type, int index);
	public void setSchedule(Schedule schedule);
	
	public Double getLatitude();
	public Double getLongitude();
	public long   getControllerCurrentTimeMillis();
	public TimeZone getControllerCurrentTimeZone();
	
	public boolean sendScheduledLoad(ObjId loadDefId, Number value);
	public boolean sendScheduledLoad(ObjId loadDefId, String value);
}
