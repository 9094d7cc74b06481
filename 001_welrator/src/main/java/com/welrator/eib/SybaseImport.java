/*
 * Imports building-bus projects from a database into the in-memory model, using the JDBC-ODBC
 * bridge to connect. run opens a connection, loadProjects reads the project rows, and loadProject
 * fills each project from the top down. It loads main groups, middle groups and subgroups first,
 * then areas, lines, devices, device objects and finally the links from device objects to
 * subgroups. Each loader reads its rows, adds the children it could build, closes its statement,
 * and only then recurses over the children the parent now holds. Once the tree is built,
 * loadProject works out a data type for each subgroup that has none, using the device objects
 * linked to it.
 */
package com.welrator.eib;

import com.welrator.eibbus.data.EibType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Runnable so the import can be started on a thread or from main; the class holds no instance
 * state, and every loader takes the connection as an argument.
 */
public class SybaseImport implements Runnable {
    public static void main(String[] args) {
        SybaseImport test = new SybaseImport();
        test.run();
    }

    /**
     * Prints every column of the row the cursor is on as name=value pairs. It does not move the
     * cursor, so the caller must already have called next(). JDBC columns are numbered from 1,
     * which sets the loop bounds, and an SQLException is printed and swallowed.
     */
    private void dumpResultSet(ResultSet rs) {
        try {
            ResultSetMetaData md = rs.getMetaData();
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                sb.append(md.getColumnName(i));
                sb.append("=");
                sb.append(rs.getObject(i));
                sb.append("; ");
            }
            System.out.println(sb.toString());
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads every project row into a new Projects collection without loading anything inside the
     * projects; loadProject does that for each one. An empty table gives an empty collection.
     */
    public Projects loadProjects(Connection conn) throws SQLException {
        Projects result = new Projects();
        PreparedStatement ps = conn.prepareStatement("select * from delta.PROJECT");
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            int id = rs.getInt("PROJECT_ID");
            String name = rs.getString("PROJECT_NAME");
            System.out.println("Project Name=" + name + " id=" + id);
            result.addProject(new Project(id, name));
        }
        rs.close();
        ps.close();

        return result;
    }

    /**
     * Groups are loaded before areas so that subgroups are already in the project when the
     * device-object links that name them are read, further down the areas branch. Type inference
     * depends on those links, so it runs last.
     */
    public void loadProject(Connection conn, Project project) throws SQLException {
        loadGroups(conn, project);
        loadAreas(conn, project);

        // -- определение типов для SubGroup
        Iterator maini = project.getGroups();
        // A null iterator is treated like an empty one here and in the inner loop.
        while ((maini != null) && maini.hasNext()) {
            MainGroup maing = (MainGroup) maini.next();

            Iterator subi = maing.subGroups();
            while ((subi != null) && subi.hasNext()) {
                SubGroup subg = (SubGroup) subi.next();

                if (subg.getEibType() == null) { // тип еще не определен
                    EibType t = null;

                    // Walks the device objects linked to this subgroup and skips any without a
                    // type. The first typed object sets t, and each later one must be compatible
                    // with t. Among compatible types the one with the larger subtype code wins, so
                    // linked types with subtypes 1, 5 and 3 end with the subtype-5 type.
                    HashMap devObjects = project.getDeviceObjectGroups(subg.getId());
                    if ((devObjects != null) && !devObjects.isEmpty()) {
                        Iterator iter = devObjects.values().iterator();
                        while ((iter != null) && iter.hasNext()) {
                            DeviceObject2SubGroup link = (DeviceObject2SubGroup) iter.next();
                            DeviceObject devObj = link.getDeviceObject();

                            if ((devObj == null) || (devObj.getEibType() == null)) continue;

                            if (t == null) {
                                t = devObj.getEibType();
                            } else
                            // -- если найденные типы несовместимы
                            if (!t.isCompatibleEibType(devObj.getEibType())) {
                                System.out.println("Oooops, incompatible types of CommObjs are linked to the same SubGroup! t1="+t+"; t2="+devObj.getEibType());
                                // Clearing t before the break keeps the subgroup untyped on a
                                // conflict, even when earlier objects agreed.
                                t = null;
                                break;
                            } else  // -- выберем тип, более содержательный
                            if (t.getEibSubType() < devObj.getEibType().getEibSubType()) {
                                t = devObj.getEibType();
                            }
                        }
                        
                        // -- если нашли тип
                        if (t != null) {
                            // Nothing is set when no linked object carried a type, so such a
                            // subgroup stays untyped.
                            subg.setEibType(t);
                            System.out.println("FOUND TYPE OF SUB GROUP: "+subg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the devices of one line, then the objects of each device. A row the line rejects with
     * EibException is reported and skipped.
     */
    public void loadDevices(Connection conn, Line line) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("select * from delta.DEVICE where LINE_ID=?");
        ps.setInt(1, line.getId().getValue());
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            int id = rs.getInt("DEVICE_ID");
            int addr = rs.getInt("DEVICE_ADDRESS");
            String name = rs.getString("DEVICE_DISPLAY_TEXT");
            String descr = rs.getString("DEVICE_DESCRIPTION");

            System.out.println("  Dev Name='" + name + "' id=" + id + " addr=" + addr + "descr='" + descr + "'");

            try {
                line.addDevice(new Device(id, name, descr, addr));
            } catch (EibException ee) {
                System.out.println("Unable to import device! " + ee.getMessage());
            }
        }
        rs.close();
        ps.close();

        // The loop walks the line's own collection rather than the rows, so only accepted devices
        // are expanded. The device result set is already closed before these nested queries start.
        Iterator devIter = line.getDevices();
        while (devIter.hasNext()) {
            Device dev = (Device) devIter.next();
            loadDeviceObjects(conn, dev);
        }
    }

    /**
     * Loads the project's main groups and, through loadMidGroups and loadSubGroups, the whole
     * group tree below them. A main group that fails to add is reported and skipped, and so are
     * its descendants.
     */
    public void loadGroups(Connection conn, Project project) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("select * from delta.MAINGROUP where PROJECT_ID=?");
        ps.setInt(1, project.getId().getValue());
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            int id = rs.getInt("MAINGROUP_ID");
            String name = rs.getString("MAINGROUP_NAME");
            String descr = rs.getString("MAINGROUP_DESCRIPTION");
            int addr = rs.getInt("MAINGROUP_ADDRESS");

            System.out.println("  MainGrp Name=" + name + " id=" + id + " addr=" + addr);

            try {
                project.addGroup(new MainGroup(id, name, descr, addr));
            } catch (EibException ee) {
                System.out.println("Unable to import main group! " + ee.getMessage());
            }
        }
        rs.close();
        ps.close();

        Iterator grpIter = project.getGroups();
        while (grpIter.hasNext()) {
            MainGroup grp = (MainGroup) grpIter.next();
            loadMidGroups(conn, grp);
        }
    }  // loadGroups

    /**
     * Same pattern one level down: the middle groups of one main group, each expanded afterwards
     * by loadSubGroups.
     */
    public void loadMidGroups(Connection conn, MainGroup main) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("select * from delta.MIDDLEGROUP where MAINGROUP_ID=?");
        ps.setInt(1, main.getId().getValue());
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            int id = rs.getInt("MIDDLEGROUP_ID");
            String name = rs.getString("MIDDLEGROUP_NAME");
            String descr = rs.getString("MIDDLEGROUP_DESCRIPTION");
            int addr = rs.getInt("MIDDLEGROUP_ADDRESS");

            System.out.println("  MidGrp Name=" + name + " id=" + id + " addr=" + addr);

            try {
                main.addMidGroup(new MidGroup(id, name, descr, addr));
            } catch (EibException ee) {
                System.out.println("Unable to import MidGroup! " + ee.getMessage());
            }
        }
        rs.close();
        ps.close();

        Iterator grpIter = main.groups();
        while (grpIter.hasNext()) {
            MidGroup grp = (MidGroup) grpIter.next();
            loadSubGroups(conn, grp);
        }
    }

    /**
     * Leaf of the group branch, where subgroups are only stored. loadProject fills in their types
     * later, and loadObjects2Subgroups their links.
     */
    public void loadSubGroups(Connection conn, MidGroup mid) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("select * from delta.SUBGROUP where MIDDLEGROUP_ID=?");
        ps.setInt(1, mid.getId().getValue());
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            int id = rs.getInt("SUBGROUP_ID");
            String name = rs.getString("SUBGROUP_NAME");
            String descr = rs.getString("SUBGROUP_DESCRIPTION");
            int addr = rs.getInt("SUBGROUP_ADDRESS");

            System.out.println("  SubGrp Name=" + name + " id=" + id + " addr=" + addr);

            try {
                mid.addSubGroup(new SubGroup(id, name, descr, addr));
            } catch (EibException ee) {
                System.out.println("Unable to import SubGroup! " + ee.getMessage());
            }
        }
        rs.close();
        ps.close();
    }

    /**
     * Loads the project's areas and descends through lines, devices and device objects, which is
     * where the subgroup links are created.
     */
    public void loadAreas(Connection conn, Project project) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("select * from delta.AREA where PROJECT_ID=?");
        ps.setInt(1, project.getId().getValue());
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            int id = rs.getInt("AREA_ID");
            String name = rs.getString("AREA_NAME");
            String descr = rs.getString("AREA_DESCRIPTION");
            int addr = rs.getInt("AREA_ADDRESS");

            System.out.println("  Area Name=" + name + " id=" + id + " addr=" + addr);
            try {
                project.addArea(new Area(id, name, descr, addr));
            } catch (EibException ee) {
                System.out.println("Unable to import area! " + ee.getMessage());
            }
        }
        rs.close();
        ps.close();

        Iterator areaIter = project.getAreas();
        while (areaIter.hasNext()) {
            Area area = (Area) areaIter.next();
            loadLines(conn, area);
        }
    }

    /**
     * Loads the lines of one area, then the devices of each line the area accepted.
     */
    public void loadLines(Connection conn, Area area) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("select * from delta.LINE where AREA_ID=?");
        ps.setInt(1, area.getId().getValue());

        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            int id = rs.getInt("LINE_ID");
            String name = rs.getString("LINE_NAME");
            String descr = rs.getString("LINE_DESCRIPTION");
            int addr = rs.getInt("LINE_ADDRESS");

            System.out.println("  Line Name=" + name + " id=" + id + " addr=" + addr);

            try {
                area.addLine(new Line(id, name, descr, addr));
            } catch (EibException ee) {
                System.out.println("Unable to import line! " + ee.getMessage());
            }
        }
        rs.close();
        ps.close();

        Iterator iter = area.lines();
        while (iter.hasNext()) {
            Line line = (Line) iter.next();

            loadDevices(conn, line);
        }
    }


    /**
     * Works in three passes over the device's stored objects. First it creates each object from
     * its row, then refines names, numbers and types from COMMUNICATION_OBJECT, then loads the
     * subgroup links. Because the later passes iterate the device rather than the rows, only
     * objects the device accepted are refined and linked.
     */
    public void loadDeviceObjects(Connection conn, Device dev) throws SQLException {
        // Only rows with DEVICE_OBJECT_VISIBLE above zero are imported, so hidden objects never
        // reach the model.
        PreparedStatement ps = conn.prepareStatement("select * from delta.DEVICE_OBJECT where DEVICE_ID=? AND DEVICE_OBJECT_VISIBLE>0");
        ps.setInt(1, dev.getId().getValue());

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            int id = rs.getInt("DEVICE_OBJECT_ID");
            int objt = rs.getInt("DEVICE_OBJECT_TYPE");
            String name = rs.getString("OBJECT_SUBGROUPS_TEXT");
            int number = rs.getInt("DEVICE_OBJECT_NUMBER");
            // A flag is true only when its column is positive; 0, negative values and SQL NULL
            // (read as 0) are all false.
            boolean read = (rs.getInt("OBJECT_READ") > 0);
            boolean write = (rs.getInt("OBJECT_WRITE") > 0);
            int objid = rs.getInt("OBJECT_ID");
            int eibtype = rs.getInt("EIB_DATA_TYPE_CODE");
            int eibsubtype = rs.getInt("EIB_DATA_SUBTYPE_CODE");

            System.out.println("    DevObj Name=" + name + " id=" + id + " type=" + objt + " eibtype=" + eibtype + " eibsubtype=" + eibsubtype);


            try {
                // Explicit codes win when either one is positive, so type 0 with subtype 3 still
                // goes to makeEibType. When both codes are zero and the raw object type is outside
                // 0..15, the object stays untyped (null).
                EibType et = null;
                if ((eibtype > 0) || (eibsubtype > 0)) {
                    et = EibType.Helper.makeEibType(eibtype, eibsubtype);
                } else {
                    // raw object types 0..15 get a default EIB type
                    if ((objt >= 0) && (objt <= 15)) {
                        et = EibType.Helper.makeDefaultEibTypeForRawType(objt);
                    }
                }

                dev.addObject(new DeviceObject(id, name, number, et, read, write, objid));
            } catch (EibException ee) {
                System.out.println("Unable to import device object! " + ee.getMessage());
            }
        }
        rs.close();
        ps.close();

        Iterator objIter = dev.objects();

        // -- дополняем имена, тип
        while (objIter.hasNext()) {
            DeviceObject dobj = (DeviceObject) objIter.next();
            // Objects without a positive OBJECT_ID have no communication-object row to consult and
            // keep their first-pass values.
            if (dobj.getObjId() <= 0) continue;

            // A new statement is prepared and closed for each object, reusing the ps and rs
            // variables; only the first matching row is used.
            ps = conn.prepareStatement("select * from delta.COMMUNICATION_OBJECT where OBJECT_ID=?");
            ps.setInt(1, dobj.getObjId());
            rs = ps.executeQuery();
            if (rs.next()) {
                String name = rs.getString("OBJECT_NAME");

                // getInt returns 0 for SQL NULL, so wasNull maps a missing number to -1. That
                // keeps a real object number 0 distinct and still settable.
                int number = rs.getInt("OBJECT_NUMBER");
                if (rs.wasNull()) number = -1;

                int eibtype = rs.getInt("EIB_DATA_TYPE_CODE");
                // Missing type codes become 0; when both are 0 the type from the first pass is
                // left as it is.
                if (rs.wasNull()) eibtype = 0;

                int eibsubtype = rs.getInt("EIB_DATA_SUBTYPE_CODE");
                if (rs.wasNull()) eibsubtype = 0;

                // Each value overrides the first-pass value only when present, and a number the
                // object rejects is reported instead of thrown.
                if (name != null) dobj.setName(name);
                if (number >= 0) {
                    try {
                        dobj.setNumber(number);
                    } catch (EibException ee) {
                        System.out.println("Unable to set object number! " + ee.getMessage());
                    }
                }
                if ((eibtype > 0) || (eibsubtype > 0)) {
                    dobj.setEibType(EibType.Helper.makeEibType(eibtype, eibsubtype));
                }
            }
            rs.close();
            ps.close();
        }

        // -- грузим связи
        objIter = dev.objects();
        while (objIter.hasNext()) {
            DeviceObject dobj = (DeviceObject) objIter.next();

            loadObjects2Subgroups(conn, dobj);
        }
    }

    /**
     * Creates the send/acknowledge links of one device object. Each SUBGROUP_ID is resolved
     * through dobj.get, and a link is added only when that returns a SubGroup; otherwise the row
     * is reported as invalid and skipped.
     */
    public void loadObjects2Subgroups(Connection conn, DeviceObject dobj) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("select * from delta.SUBGROUP_TO_OBJECT where DEVICE_OBJECT_ID=?");
        ps.setInt(1, dobj.getId().getValue());

        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            int id = rs.getInt("SUBGROUP_TO_OBJECT_ID");
            int sgId = rs.getInt("SUBGROUP_ID");
            boolean send = (rs.getInt("SEND") > 0);
            boolean ack = (rs.getInt("ACKNOWLEDGE") > 0);

            EibObj sgobj = dobj.get(new ObjId(sgId));
            if ((sgobj != null) && (sgobj instanceof SubGroup)) {
                System.out.println("    DevObj->Subgroup "+sgobj+" id=" + id + " send=" + send + " ack=" + ack);
                try {
                    dobj.addSubGroupLink(new DeviceObject2SubGroup(id, dobj, (SubGroup) sgobj, send, ack));
                } catch (EibException ee) {
                    System.out.println("Unable to import link! " + ee.getMessage());
                }
            } else {
                System.out.println("invalid link! id=" + sgId + " is not found or is not SubGroup!");
            }
        }
        rs.close();
        ps.close();
    }


    // -----------------------------------------------------------
    // --- ODBC driver names, we will try to use one-by-one
    // -----------------------------------------------------------
    private static final String[] SybaseDriverNames = {
            "Sybase SQL Anywhere 8 for Eagle",
            "Sybase SQL Anywhere for Eagle",
            "SQL Anywhere 8",
            "SQL Anywhere 9",
            "Adaptive Server Anywhere 9.0",
            "SQL Anywhere 10"
    };

    // ============================================================
    // === использует JDBC-ODBC driver,
    // === ODBC driver
    // === Sybase Anywhere Runtime Engine (dbeng9.exe)
    // ============================================================
    public static Connection getSybaseConnection(String rtEngineExe, String dbFile) {
        // --- init JDBC<->ODBC driver
        try {
            // Loading the bridge class registers the JDBC-ODBC driver. Without it no jdbc:odbc URL
            // can be opened, so the method returns null at once.
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        } catch (ClassNotFoundException ex) {
            System.out.println("Unable to initialize JDBC<->ODBC Driver! " + ex.getMessage());
            return null;
        }

        // --- cook arguments
        dbFile = dbFile.trim();
        // The path is trimmed and given a double quote at each end that lacks one, so a path with
        // spaces stays one argument. For example, my db.db becomes "my db.db", and an already
        // quoted path is unchanged. dbFile must not be null.
        if (!dbFile.startsWith("\"")) dbFile = "\"" + dbFile;
        if (!dbFile.endsWith("\"")) dbFile = dbFile + "\"";

        // The engine path is always quoted. The resulting start line is handed to the ODBC driver
        // inside the connection string.
        String startLine = "\"" + rtEngineExe + "\" -ga " + dbFile;
        System.out.println("StartLine=" + startLine);

        // Driver names are tried in array order and the first non-null connection is returned. Any
        // Throwable, including an unknown driver name, is printed and the next name is tried; null
        // is returned when every name fails.
        for (int i = 0; i < SybaseDriverNames.length; i++) {
            try {
                Connection conn = DriverManager.getConnection(
                        "jdbc:odbc:Driver={" + SybaseDriverNames[i] + "};UID=guest;PWD=guest;DBN=eib;ASTART=1;ASTOP=1;StartLine=" + startLine + ";");

                if (conn != null) {
                    return conn;
                }
            } catch (Throwable th) {
                System.out.println("Unable to connect with driver {" + SybaseDriverNames[i] + "}, Message:" + th.getMessage());
            }
        }

        return null;
    }

    /**
     * Connects with fixed engine and database paths, imports every project, then closes the
     * connection. A failed connection ends the run with a message, and any later exception is
     * printed.
     */
    public void run() {
        try {
            String dataBaseFile = "C:\\Temp\\ETS3\\eib.db";
            String rtEngineExe = "C:\\Program Files\\Sybase\\SQL Anywhere 9\\win32\\dbeng9.exe";
            Connection conn = getSybaseConnection(rtEngineExe, dataBaseFile);
            if (conn == null) {
                System.out.println("Cannot create Connection!");
                return;
            }
            System.out.println("Connection is created!");

            Projects projects = loadProjects(conn);

            Iterator prjIter = projects.getProjects();
            while (prjIter.hasNext()) {
                Project p = (Project) prjIter.next();
                loadProject(conn, p);
            }

            conn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
