/*
 * Keeps one tide station at a time in a local SQLite database and reads it back. Callers queue
 * tide records and constituent vectors with setTideRecord and setConstituents, then call
 * writeStation, which starts a background thread. Inside one transaction that thread empties the
 * four station tables, writes the station ref, and writes each queued item under st_key equal to
 * its queue position plus one. Afterwards it clears the queues, closes the helper and posts a
 * message that MyHandler routes back to reset the saving flag and notify the handler given to
 * setHandler. Readers open and close the database themselves; float and double arrays are stored
 * as big-endian blobs.
 */
package com.EVTARO.android.Tide;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.EVTARO.android.libtcd.TIDE_RECORD;
import com.EVTARO.android.libtcd.TIDE_STATION_HEADER;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/*******************************************************************************
/
/		class dbStation
/
*******************************************************************************/
public class dbStation
{
    /**
     * Shared instance handed out by getInstance, created on its first call.
     */
    private static dbStation instance = null;
    private DBHelper dbh = null;
    /**
     * Handle from the most recent open or openWrite; getConstituents, deletePreviousStation and
     * the write helpers use it without opening it themselves.
     */
    private SQLiteDatabase db = null;
    /**
     * Queue filled by setTideRecord; a record's list index plus one is the st_key written for both
     * its header row and its tide_record row.
     */
    private List<TIDE_RECORD> treca = null;
    /**
     * Queue filled by setConstituents; index i is saved with st_key i+1, so it pairs with the
     * record at the same index in treca.
     */
    private List<Vector<Constituent>> csa = null;
    /**
     * Receives the save-done message from the saver thread; since it is built here, it delivers on
     * the Looper of the thread that constructs this object.
     */
    private MyHandler mHandler = null;
    /**
     * True from writeStation until handleMessage receives the done message; read through isSavig.
     */
    private boolean saving = false;
    /**
     * Optional handler told when a save ends; when null, nobody is notified.
     */
    private Handler uiHandler = null;


    //===================================================
    public dbStation(Context _c)
    {	dbh = DBHelper.getInstance(_c);
        treca = new ArrayList<TIDE_RECORD>();
        csa = new ArrayList<Vector<Constituent>>();
        // MyHandler keeps only a weak reference back to this object.
        mHandler = new MyHandler(this);
        uiHandler = null;
        return;
    }
    //===================================================
    public static dbStation getInstance(Context c)
    {	if (instance==null)
        {   instance = new dbStation(c);
        }

        // Only the Context from the first call reaches DBHelper; later arguments are ignored.
        return instance;
    }
    //===================================================
    public void open() throws SQLException
    {	db = dbh.getReadableDatabase(); }
    //===================================================
    public void openWrite() throws SQLException
    {	db = dbh.getWritableDatabase(); }
    //===================================================
    public void close()
    {	dbh.close(); }
    //===================================================
    public void vacuum()
    {	open();
        // VACUUM rebuilds the database file, giving back space left by the deletes of earlier
        // saves.
        db.execSQL("VACUUM");
        close();
    }
    //===================================================
    public boolean isSavig()
    {   return saving; }
    //===================================================
    private void handleMessage(Message msg)
    {	switch(msg.what)
        {
        // Runs on MyHandler's thread, so the flag reset and the forward to the UI handler happen
        // there, not on the saver thread.
        case Global.MSG.MSG_DB_STATION_SAVE_DONE:
            saving = false;
            if (uiHandler!=null)
                uiHandler.sendEmptyMessage(Global.MSG.MSG_DB_STATION_SAVE_DONE);
            break;
        }
    }
    //===================================================
    public void setHandler(Handler h)
    {   uiHandler = h; }
    //===================================================
    public void getTideRecord(int st_key, TIDE_RECORD tr) throws IOException
    {	open();
        // st_key is the 1-based queue position from the last save, so the first queued record is
        // read with st_key 1; when no header row matches, tr is left untouched.
        String sql = "SELECT * FROM "+ dbTables.tblNameTideStationHeader +
                " WHERE st_key=" + String.valueOf(st_key);

        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst())
        {   // We need to return a transient copy of the header only
            // Values are written into the existing tr.header object, so tr must already hold a
            // header.
            tr.header.record_number			= c.getInt(c.getColumnIndex("record_number"));
            tr.header.record_size			= c.getLong(c.getColumnIndex("record_size"));
            tr.header.record_type			= c.getInt(c.getColumnIndex("record_type"));
            tr.header.latitude				= c.getDouble(c.getColumnIndex("latitude"));
            tr.header.longitude				= c.getDouble(c.getColumnIndex("longitude"));
            tr.header.reference_station		= c.getInt(c.getColumnIndex("reference_station"));
            tr.header.tzfile				= c.getInt(c.getColumnIndex("tzfile"));
            tr.header.name					= c.getString(c.getColumnIndex("name"));
            // Closed here because c is about to be reassigned to the second query's cursor.
            c.close();

            sql = "SELECT * FROM "+ dbTables.tblNameTideRecord +
                    " WHERE st_key=" + String.valueOf(st_key);

            c = db.rawQuery(sql, null);
            // When no tide_record row matches, tr keeps the header just read and its other fields
            // stay as they were.
            if (c.moveToFirst())
            {
                tr.country					= c.getShort(c.getColumnIndex("country"));
                tr.source					= c.getString(c.getColumnIndex("source"));
                tr.restriction				= c.getShort(c.getColumnIndex("restriction"));
                tr.comments					= c.getString(c.getColumnIndex("comments"));
                tr.notes					= c.getString(c.getColumnIndex("notes"));
                tr.legalese					= c.getShort(c.getColumnIndex("legalese"));
                tr.station_id_context		= c.getString(c.getColumnIndex("station_id_context"));
                tr.station_id				= c.getString(c.getColumnIndex("station_id"));
                tr.date_imported			= c.getLong(c.getColumnIndex("date_imported"));
                tr.xfields					= c.getString(c.getColumnIndex("xfields"));
                tr.direction_units			= c.getShort(c.getColumnIndex("direction_units"));
                tr.min_direction			= c.getInt(c.getColumnIndex("min_direction"));
                tr.max_direction			= c.getInt(c.getColumnIndex("max_direction"));
                tr.level_units				= c.getShort(c.getColumnIndex("level_units"));
                tr.datum_offset				= c.getFloat(c.getColumnIndex("datum_offset"));
                tr.datum					= c.getShort(c.getColumnIndex("datum"));
                tr.zone_offset				= c.getInt(c.getColumnIndex("zone_offset"));
                tr.expiration_date			= c.getLong(c.getColumnIndex("expiration_date"));
                tr.months_on_station		= c.getLong(c.getColumnIndex("months_on_station"));
                tr.last_date_on_station		= c.getLong(c.getColumnIndex("last_date_on_station"));
                tr.confidence				= c.getInt(c.getColumnIndex("confidence"));
                tr.min_time_add				= c.getInt(c.getColumnIndex("min_time_add"));
                tr.min_level_add			= c.getFloat(c.getColumnIndex("min_level_add"));
                tr.min_level_multiply		= c.getFloat(c.getColumnIndex("min_level_multiply"));
                tr.max_time_add				= c.getInt(c.getColumnIndex("max_time_add"));
                tr.max_level_add			= c.getFloat(c.getColumnIndex("max_level_add"));
                tr.max_level_multiply		= c.getFloat(c.getColumnIndex("max_level_multiply"));
                tr.flood_begins				= c.getInt(c.getColumnIndex("flood_begins"));
                tr.ebb_begins				= c.getInt(c.getColumnIndex("ebb_begins"));
                // Blob length divided by four gives the array size; a 12-byte blob gives 3 floats.
                tr.amplitude				= arrayToFloatA( c.getBlob(c.getColumnIndex("amplitude")) );
                tr.epoch					= arrayToFloatA( c.getBlob(c.getColumnIndex("epoch")) );
            }
            c.close();
        }
        // Only reached with an open cursor when the header query found no row; on the other path c
        // was already closed above.
        if (!c.isClosed())
            c.close();
        // This closes the helper, so db has to be reopened before further use.
        this.close();
    }
    //===================================================
    public long getStationRecordNumber()
    {	long recnr = -1L;
        open();
        // Only the first row is read; the result stays -1 when the table is empty.
        String sql = "SELECT recordNumber FROM " + dbTables.tblNameStationRef;

        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst())
        {	recnr = c.getLong(0);
        }
        c.close();
        close();
        return recnr;
    }
    //===================================================
    public StationRef getStationRef()
    {	this.open();
        // Returns null when station_ref has no rows.
        String sql = "SELECT * FROM "+ dbTables.tblNameStationRef;

        Cursor c = db.rawQuery(sql, null);
        StationRef sr = null;
        if (c.moveToFirst())
        {   // We need to return a transient copy of the stationref
            // The two flags were stored as integers, so any value above zero reads as true.
            sr = new StationRef(c.getLong(c.getColumnIndex("recordNumber")),
                    c.getString(c.getColumnIndex("name")),
                    new Coordinates( c.getDouble(c.getColumnIndex("latitude")),
                            c.getDouble(c.getColumnIndex("longitude"))
                    ),
                    c.getString(c.getColumnIndex("timezone")),
                    (c.getInt(c.getColumnIndex("isReferenceStation"))>0),
                    (c.getInt(c.getColumnIndex("isCurrent"))>0)
            );
        }
        c.close();
        this.close();

        return sr;
    }
    //===================================================
    public Vector<Constituent> getConstituents(int st_key)
    {   Vector<Constituent> constituents = new Vector<Constituent>();
        Constituent cnst = null;
        // Runs on the current handle without opening it. It returns an empty vector when no rows
        // match, and null when a blob fails to decode.
        String sql = "SELECT * FROM " + dbTables.tblNameConstituents
                + " WHERE st_key=" + String.valueOf(st_key);

        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst())
        {   // Retrieve the constituents
            do
            {   double speed = c.getDouble(c.getColumnIndex("speed"));
                int startYear = c.getInt(c.getColumnIndex("firstValidYear"));
                // Both years count as valid, hence the +1; firstValidYear 1970 and lastValidYear
                // 2037 give 68 years.
                int numberOfYears = c.getInt(c.getColumnIndex("lastValidYear")) - startYear + 1;
                double[] args_degrees = null;
                float[] nodes = null;
                try {
                    // args hold 8-byte doubles and nods hold 4-byte floats, matching how
                    // writeConstituents encoded them.
                    args_degrees = arrayToDoubleA( c.getBlob(c.getColumnIndex("args")) );
                    nodes = arrayToFloatA( c.getBlob(c.getColumnIndex("nods")) );
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                // The stored integer unit is mapped back through getUnits, the reverse of
                // Units().value() used when writing.
                Amplitude amplitude_ = new Amplitude( Units.PredictionUnits.getUnits(c.getInt(c.getColumnIndex("ampl_unit")))
                        , c.getDouble(c.getColumnIndex("ampl_value")) );
                float phase = c.getFloat(c.getColumnIndex("phase"));

                cnst = new Constituent( speed,
                        startYear,
                        numberOfYears,
                        args_degrees,
                        nodes,
                        amplitude_
                        , phase
                        , true);

                constituents.add(cnst);

            } while (c.moveToNext());
        }
        c.close();

        return constituents;
    }
    //===================================================
    private TIDE_STATION_HEADER copyHeader(TIDE_STATION_HEADER hdr)
    {	TIDE_STATION_HEADER tsh = new TIDE_STATION_HEADER();

        // Copies into a new header so later changes to the caller's header object do not reach the
        // queued record; name is an immutable String and is shared.
        tsh.record_number			= hdr.record_number;
        tsh.record_size				= hdr.record_size;
        tsh.record_type				= hdr.record_type;
        tsh.latitude				= hdr.latitude;
        tsh.longitude				= hdr.longitude;
        tsh.reference_station		= hdr.reference_station;
        tsh.tzfile					= hdr.tzfile;
        tsh.name					= hdr.name;

        return tsh;
    }
    //===================================================
    private float[] copyAmplitude(float[] ampl)
    {   float result[] = new float[ampl.length];

        // Element-by-element copy into a new array of the same length.
        for (int i = 0; i < ampl.length; i++)
            result[i] = ampl[i];

        return result;
    }
    //===================================================
    private float[] copyEpoch(float[] epoch)
    {   float result[] = new float[epoch.length];

        for (int i = 0; i < epoch.length; i++)
            result[i] = epoch[i];

        return result;
    }
    //===================================================
    public void setTideRecord(TIDE_RECORD rec)
    {	TIDE_RECORD trec = new TIDE_RECORD();

        // Every field is copied into a fresh record so the queue is independent of the caller's
        // object; the two float arrays are duplicated and strings are shared.
        trec.header				= copyHeader(rec.header);
        trec.country			= rec.country;
        trec.source				= rec.source;
        trec.restriction		= rec.restriction;
        trec.comments			= rec.comments;
        trec.notes				= rec.notes;
        trec.legalese			= rec.legalese;
        trec.station_id_context	= rec.station_id_context;
        trec.station_id			= rec.station_id;
        trec.date_imported		= rec.date_imported;
        trec.xfields			= rec.xfields;
        trec.direction_units	= rec.direction_units;
        trec.min_direction		= rec.min_direction;
        trec.max_direction		= rec.max_direction;
        trec.level_units		= rec.level_units;
        trec.datum_offset		= rec.datum_offset;
        trec.datum				= rec.datum;
        trec.zone_offset		= rec.zone_offset;
        trec.expiration_date	= rec.expiration_date;
        trec.months_on_station	= rec.months_on_station;
        trec.last_date_on_station	= rec.last_date_on_station;
        trec.confidence			= rec.confidence;
        trec.amplitude 			= copyAmplitude(rec.amplitude);
        trec.epoch 				= copyEpoch(rec.epoch);
        trec.min_time_add		= rec.min_time_add;
        trec.min_level_add		= rec.min_level_add;
        trec.min_level_multiply	= rec.min_level_multiply;
        trec.max_time_add		= rec.max_time_add;
        trec.max_level_add		= rec.max_level_add;
        trec.max_level_multiply	= rec.max_level_multiply;
        trec.flood_begins		= rec.flood_begins;
        trec.ebb_begins			= rec.ebb_begins;

        // After this add, the queue size is this record's future st_key.
        treca.add(trec);

        return;
    }
    //===================================================
    public void setConstituents(Vector<Constituent> consts)
    {
        // Each Constituent is duplicated with its copy constructor. The vector's st_key will be
        // its position in csa plus one, so constituents must be queued in the same order as their
        // records.
        Vector<Constituent> vc = new Vector<Constituent>();
        for (int i = 0; i < consts.size(); i++)
        {   vc.add(new Constituent(consts.get(i)));
        }
        csa.add(vc);
    }
    //===================================================
    public void clearQueue()
    {   treca.clear();
        csa.clear();
    }
    //===================================================
    public void writeStation (Station station)
    {   saving = true;
        // saving is set before the thread starts so isSavig reports true at once; the thread reads
        // treca and csa only when it reaches its loops, so the queues must be filled before this
        // call.
        dbSaverThread dbst = new dbSaverThread();
        dbst.setName("Station DBSaver Thread");
        dbst.setStation(station);
        dbst.start();
    }
    //===================================================
    public void deletePreviousStation()
    {   String sql = "DELETE FROM " + dbTables.tblNameTideStationHeader;
        // Empties all four station tables and leaves tags alone; inside the saver's transaction
        // these deletes roll back together with the inserts.
        db.execSQL(sql);
        sql = "DELETE FROM " + dbTables.tblNameTideRecord;
        db.execSQL(sql);
        sql = "DELETE FROM " + dbTables.tblNameStationRef;
        db.execSQL(sql);
        sql = "DELETE FROM " + dbTables.tblNameConstituents;
        db.execSQL(sql);
    }
    //===================================================
    public void writeStationRef(StationRef stationRef)
    {	ContentValues values = new ContentValues();

        // st_key is not set here, so it stays NULL in station_ref; the literal table name equals
        // dbTables.tblNameStationRef.
        values.put("recordNumber"		, stationRef.recordNumber);
        values.put("name"				, stationRef.name);
        values.put("latitude"			, stationRef.coordinates.lat());
        values.put("longitude"			, stationRef.coordinates.lng());
        values.put("timezone"			, stationRef.timezone);
        // The booleans are stored as integers in SQLite, which getStationRef turns back into
        // booleans by testing for a value above zero.
        values.put("isReferenceStation"	, stationRef.isReferenceStation);
        values.put("isCurrent"			, stationRef.isCurrent);

        db.insert("station_ref", null, values);
    }
    //===================================================
    private void writeStationHeader(int idx)
    {	ContentValues values = new ContentValues();

        // idx is 1-based; idx 1 reads treca element 0.
        TIDE_RECORD trec = treca.get(idx-1);

        values.put("st_key"				, idx);
        values.put("record_number"		, trec.header.record_number);
        values.put("record_size"		, trec.header.record_size);
        values.put("record_type"		, trec.header.record_type);
        values.put("latitude"			, trec.header.latitude);
        values.put("longitude"			, trec.header.longitude);
        values.put("reference_station"	, trec.header.reference_station);
        values.put("tzfile"				, trec.header.tzfile);
        values.put("name"				, trec.header.name);

        db.insert(dbTables.tblNameTideStationHeader, null, values);

        return;
    }
    //===================================================
    private void writeTideRecord(int idx) throws IOException
    {	ContentValues values = new ContentValues();

        TIDE_RECORD trec = treca.get(idx-1);

        values.put("st_key"						, idx);
        values.put("country", 					trec.country);
        values.put("source",					trec.source);
        values.put("restriction",				trec.restriction);
        values.put("comments",					trec.comments);
        values.put("notes", 					trec.notes);
        values.put("legalese", 					trec.legalese);
        values.put("station_id_context", 		trec.station_id_context);
        values.put("station_id", 				trec.station_id);
        values.put("date_imported", 			trec.date_imported);
        values.put("xfields", 					trec.xfields);
        values.put("direction_units", 			trec.direction_units);
        values.put("min_direction", 			trec.min_direction);
        values.put("max_direction", 			trec.max_direction);
        values.put("level_units", 				trec.level_units);
        values.put("datum_offset", 				trec.datum_offset);
        values.put("datum", 					trec.datum);
        values.put("zone_offset", 				trec.zone_offset);
        values.put("expiration_date", 			trec.expiration_date);
        values.put("months_on_station", 		trec.months_on_station);
        values.put("last_date_on_station", 		trec.last_date_on_station);
        values.put("confidence", 				trec.confidence);
        values.put("min_time_add", 				trec.min_time_add);
        values.put("min_level_add", 			trec.min_level_add);
        values.put("min_level_multiply", 		trec.min_level_multiply);
        values.put("max_time_add", 				trec.max_time_add);
        values.put("max_level_add",				trec.max_level_add);
        values.put("max_level_multiply", 		trec.max_level_multiply);
        values.put("flood_begins", 				trec.flood_begins);
        values.put("ebb_begins", 				trec.ebb_begins);
        // Each float takes 4 bytes, so 10 amplitudes become a 40-byte blob.
        values.put("amplitude",					floatToArray(trec.amplitude));
        values.put("epoch",						floatToArray(trec.epoch));

        db.insert(dbTables.tblNameTideRecord, null, values);

        return;
    }
    //===================================================
    private byte[] doubleToArray(double[] doubles) throws IOException
    {
        // Writes 8 big-endian bytes per double; closing the DataOutputStream flushes it before the
        // bytes are taken.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        for (double l : doubles) {
            dout.writeDouble(l);
        }

        dout.close();

        return bout.toByteArray();
    }
    //===================================================
    private byte[] floatToArray(float[] floats) throws IOException
    {
        // Writes 4 big-endian bytes per float; an empty array yields an empty blob.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        for (float l : floats) {
            dout.writeFloat(l);
        }

        dout.close();

        return bout.toByteArray();
    }
    //===================================================
    private float[] arrayToFloatA(byte[] bytes) throws IOException {

        // Bytes beyond a multiple of four are ignored; a 10-byte blob yields 2 floats.
        float result[] = new float[bytes.length / 4];

        ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
        DataInputStream din = new DataInputStream(bin);

        for (int i = 0; i < bytes.length / 4; i++) {
            result[i] = din.readFloat();
        }
        return result;
    }
    //===================================================
    private double[] arrayToDoubleA(byte[] bytes) throws IOException {

        // Same scheme with 8 bytes per double; a 24-byte blob yields 3 doubles.
        double result[] = new double[bytes.length / 8];

        ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
        DataInputStream din = new DataInputStream(bin);

        for (int i = 0; i < bytes.length / 8; i++) {
            result[i] = din.readDouble();
        }
        return result;
    }
    //===================================================
    private void writeConstituents(int idx) throws IOException
    {   if (csa.size()<idx-1)
        return;

        // idx is 1-based, so idx 1 writes csa element 0, under st_key 1.
        Vector<Constituent> vc = csa.get(idx-1);
        Constituent c;

        ContentValues cvalues = new ContentValues();

        for (int i = 0; i < vc.size(); i++)
        {   c = vc.get(i);
            // Reusing one ContentValues means it must be cleared so each row holds only the
            // current constituent's columns.
            cvalues.clear();

            cvalues.put("st_key",		idx);
            // Speed is stored in radians per second; getConstituents passes this stored value
            // straight to the Constituent constructor.
            cvalues.put("speed",		c.speed.radiansPerSecond());
            cvalues.put("ampl_value",	c.amplitude.pv._value);
            cvalues.put("ampl_unit",	c.amplitude.Units().value());
            cvalues.put("phase",		c.phase);
            cvalues.put("firstValidYear",	c._firstValidYear._year);
            cvalues.put("lastValidYear",	c._lastValidYear._year);
            // Logger calls only time the encoding and the insert; they do not affect what is
            // written.
            Logger.startMethod("conv to array");
            cvalues.put("args", doubleToArray(c.args));
            cvalues.put("nods", floatToArray(c.nods));
            Logger.stopMethod("conv to array");
            Logger.startMethod("db.insert");
            db.insert(dbTables.tblNameConstituents, null, cvalues);
            Logger.stopMethod("db.insert");
        }
    }
    //===================================================
    /*******************************************************************************
      /
      /		class MyHandler
      /
      *******************************************************************************/
    static class MyHandler extends Handler
    {	private WeakReference<dbStation> dbst = null;

        /**
         * The weak reference keeps pending messages from holding dbStation in memory.
         */
        public MyHandler(dbStation st)
        {	dbst = new WeakReference<dbStation>(st); }

        //===================================================
        @Override
        public void handleMessage(Message msg)
        {	dbStation s = dbst.get();
            // If the dbStation has been collected, the message is dropped.
            if (s!=null)
                s.handleMessage(msg);
        }
    }
    /*******************************************************************************
    /
    /		class dbSaverThread
    /
    *******************************************************************************/
    private class dbSaverThread extends Thread
    {	private Station station = null;
        /**
         * Must be called before start; when station is null, run does nothing at all.
         */
        public void setStation(Station st)
        {	station = st; }

        @Override
        public void run()
        {   if (station!=null)
        {   try	{
        // Save the station ref
        openWrite();
        // One transaction makes the deletes and all inserts commit together, or not at all.
        db.beginTransaction();
        Logger.startMethod("deletePreviousStation");
        deletePreviousStation();
        Logger.stopMethod("deletePreviousStation");
        Logger.startMethod("writeStationRef");
        writeStationRef(station._stationRef);
        Logger.stopMethod("writeStationRef");
        Logger.startMethod("writeTideRecord");
        // Loop index i is passed as i+1 so header and record rows share the 1-based st_key.
        for (int i = 0; i < treca.size(); i++)
        {	writeStationHeader(i + 1);
            writeTideRecord(i + 1);
        }
        Logger.stopMethod("writeTideRecord");
        Logger.startMethod("writeConstituents");
        // Constituent vectors get keys by the same i+1 rule, pairing each with the record at the
        // same queue position.
        for (int i = 0; i < csa.size(); i++)
            writeConstituents(i + 1);
        Logger.stopMethod("writeConstituents");

        // The transaction commits only because it is marked successful before endTransaction.
        db.setTransactionSuccessful();
        db.endTransaction();
        // Remember the record reference for this station
        Global.selectedStation.dbStationRef = station._stationRef.recordNumber;
        }
        catch (Exception e)
        {	// Rolls back what the transaction wrote, so the previous station's rows stay. If
            // openWrite failed, there is no transaction to end.
            if (db != null && db.isOpen() && db.inTransaction())
                db.endTransaction();
        }
        // Runs after both the success and the failure path, so the queues are emptied either way.
        clearQueue();
        close();
        // mHandler is set in the constructor, so the done message is posted after every save that
        // had a station.
        if (mHandler!=null)
            mHandler.sendEmptyMessage(Global.MSG.MSG_DB_STATION_SAVE_DONE);
        }
        }
    }
}
//=======================================================
