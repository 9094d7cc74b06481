/*
 * Remote form of the scheduler contract in which every method can throw RemoteException. It offers
 * the same calls as SchedulerIface except getLoadDef and both sendScheduledLoad methods; Schedules
 * passed through it arrive without their transient loadDef.
 */
package com.welrator.eib;

import com.welrator.rmi.Remote;
import com.welrator.rmi.RemoteException;

import java.util.TimeZone;

/**
 * Remote interface to the Scheduler.
 */
public interface SchedulerIfaceR extends Remote 
{
	public LoadDefIface[] getLoadDefsArray() throws RemoteException;
	
	public Schedule[] getSchedules(ObjId sourceId) throws RemoteException;
	public void delSchedule(ObjId loadDefId, int type, int index) throws RemoteException;
	public void setSchedule(Schedule schedule) throws RemoteException;
	
	public Double getLatitude() throws RemoteException;
	public Double getLongitude() throws RemoteException;
	public long   getControllerCurrentTimeMillis() throws RemoteException;
	public TimeZone getControllerCurrentTimeZone() throws RemoteException;
}
