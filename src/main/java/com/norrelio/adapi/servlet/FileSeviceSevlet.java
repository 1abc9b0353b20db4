/*
 * Handles file-record requests sent through handleRequest. It creates rows in the files table of
 * the SQLite database at DatabaseWrapper.DBSelectUtils.sFileDBPath, lists them in pages, and
 * deletes them. It also appends uploaded bytes to a cached file under the external files
 * directory, named by the record id. Both create paths hash fileSize, downloadPath and a GMT
 * timestamp into the id, re-hashing while a row with that id exists, and then insert the row.
 * Create, delete and per-id methods are synchronized, so they run one at a time and share the
 * single ISO8601FORMAT; every reply is a JSONObject, with an error key on failure.
 */
package com.norrelio.adapi.servlet;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.norrelio.json.JSONUtil;
import com.norrelio.util.Hash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.util.Streams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileSeviceSevlet extends AdapiServlet {

	
	private final String TAG = "FileSeviceSevlet";
	/**
	 * Shared formatter for createdDate, set to GMT before each use. SimpleDateFormat keeps mutable
	 * state, and its only users are the synchronized create methods.
	 */
	private SimpleDateFormat ISO8601FORMAT = 
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'");

	/**
	 * The seed joins size, path and a millisecond timestamp, so two creates with equal size and
	 * path in the same millisecond hash to the same id; the insert loops resolve that by
	 * re-hashing with a new timestamp.
	 */
	private String generateID(String seed){
		
		return Hash.md5(seed);	
	}
	
	/**
	 * Returns null unless the canonical path lies strictly inside the external files directory.
	 * For example, an id of ../x resolves outside it, so callers skip the deletion. When
	 * getExternalFilesDir returns null, the current directory's canonical path is the base.
	 */
	private File cachedFileFor(String id) throws IOException {
		File base = serverContext.getExternalFilesDir(null);
		File file = new File(base, id);
		String basePath = (base != null ? base : new File("")).getCanonicalPath();
		if (!file.getCanonicalPath().startsWith(basePath + File.separator)) return null;
		return file;
	}
	
	/**
	 * The cursor must already sit on a row. fileSize and transferredSize become longs, completed
	 * becomes true for any positive int, and every other column is copied as a string.
	 */
	private void generateFileResource(JSONObject objRef, Cursor result)
			throws JSONException {
		
		for (int i = 0; i < result.getColumnCount(); i++) {
			
			String name = result.getColumnName(i);
			
			if (name.equals("fileSize") || name.equals("transferredSize")) {
				Long value = result.getLong(i);
				objRef.put(name, value);
				
			}else if (name.equals("completed")) {
				
				int	value = result.getInt(i);
				objRef.put(name, value>0?true:false);
				
			}else{
					String value = result.getString(i);
					objRef.put(name, value);
			 }
		}
		
		
	}
	
	/**
	 * transferredSize goes in as a string here, while generateFileResource stores it as a long, so
	 * replies from create and from lookup differ in type.
	 */
	private void updateFileResource(JSONObject objRef, String id, String createdDate,
    		String transferredSize, boolean completed) throws JSONException {
		
			objRef.put("id", id);
			objRef.put("createdDate", createdDate );
			objRef.put("transferredSize", transferredSize);
			objRef.put("completed", completed);
			
	}
		
	/**
	 * The params object itself is returned with id, createdDate, transferredSize and completed
	 * added, so every input key is echoed back. fileSize and downloadPath are required; other text
	 * fields default to empty strings and transferredSize defaults to 0.
	 */
	private synchronized JSONObject norrelioNewFile(JSONObject params) 
			throws IOException,JSONException {
		
		JSONObject	fileresource = params;
		File cachedfile = null;
		String id="";
		String etag = JSONUtil.getString(params, "etag");
		String mimetype = JSONUtil.getString(params, "mimeType");
		ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		String createddate = ISO8601FORMAT.format(new Date());
		Log.d("Time:", createddate);			
		String modifieddate = JSONUtil.getString(params, "modifiedDate");
		String downloadpath = JSONUtil.getString(params, "downloadPath");
		Long filesizeobj = JSONUtil.getLong(params, "fileSize");
		Long transferredsizeobj = JSONUtil.getLong(params, "transferredSize");	
		long filesize ;
		long transferredsize;
		int completed = 0;
		
		if (filesizeobj != null && downloadpath != null) {
			
			if (etag == null) etag = "";
			if (mimetype == null) mimetype = "";
			if (modifieddate == null ) modifieddate = "";
			filesize = filesizeobj;
			if (transferredsizeobj == null) transferredsize = 0;
			else transferredsize = transferredsizeobj;
			id = generateID(String.valueOf(filesize) +downloadpath + createddate);
			File filepath = serverContext.getExternalFilesDir(null);
			if (!filepath.exists()) filepath.mkdir();
			cachedfile = new File(filepath, id);
			// The empty cached file is made before any database work, so a database failure below
			// has to remove it.
			cachedfile.createNewFile();
			
		}else{ 
				fileresource = new JSONObject("{'error':'Data field missed'}");
				return	fileresource;
			 }
				
		
		try {
			//DB operation
			Cursor resultset;
			
			SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
			// Re-hashes with a fresh timestamp until no row has this id. The empty cached file is
			// renamed each round so its name keeps matching the id that gets stored.
			while (true) {
				
				String querysql = "SELECT entryid FROM files WHERE id = '"+ id + "'";
				resultset = DatabaseWrapper.query(db, querysql);
				if (resultset.getCount() > 0) {
					//Repeated entry happens
					ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
					createddate = ISO8601FORMAT.format(new Date());
					id = generateID(String.valueOf(filesize) + downloadpath + createddate);
					// the cached file follows the record to its new id
					File renamed = new File(cachedfile.getParentFile(), id);
					cachedfile.renameTo(renamed);
					cachedfile = renamed;
					resultset.close();
				}else break;
			}
			// Closes the cursor from the last, empty query; inside the loop only discarded cursors
			// are closed.
			resultset.close();
			
			// The four client text fields are quoted with sqlEscapeString, while id, createdDate
			// and the numbers come from the hash, the formatter and parsed longs.
			String sql = new String("")
				+ "INSERT INTO files (id, etag, mimeType, createdDate, modifiedDate, downloadPath, fileSize, transferredSize, completed)"
				+ " VALUES ('" + id + "'," + DatabaseUtils.sqlEscapeString(etag) + "," + DatabaseUtils.sqlEscapeString(mimetype) + ",'" + createddate + "'," + DatabaseUtils.sqlEscapeString(modifieddate)
				+"," + DatabaseUtils.sqlEscapeString(downloadpath) + "," + filesize + "," + transferredsize + "," + completed+ ");";

			DatabaseWrapper.update(db, sql);
			db.close();
		} catch (SQLiteException se) {
			
			// Removes the just-created file so no cached file is left without a row.
			se.printStackTrace();
			if (cachedfile != null) {
				if (cachedfile.exists()) cachedfile.delete();
			}
			
			fileresource = new JSONObject("{'error':'Data base error'}");
			return fileresource;
		}
		
		// completed is still 0 at this point, so a new record always reports completed false.
		updateFileResource(fileresource, id, createddate ,String.valueOf(transferredsize), completed>0?true:false);
		
		return fileresource;
	}
	

	/**
	 * Form fields are gathered into fileresource until the first file part arrives. That part's
	 * bytes are copied into the cached file and reading stops. Only then is the row inserted, with
	 * completed set once the copied size reaches the declared fileSize.
	 */
	private synchronized JSONObject norrelioNewFile(FileItemIterator multiparts) 
			throws IOException,JSONException, FileUploadException {
		JSONObject	fileresource = new JSONObject();
		boolean isDataValid = false;
		boolean isFileGenerated = false;
		String id="";
		String etag = "";
		String mimetype = "";
		long transferredsize = 0;
		File cachedfile = null;
		ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		String createddate = ISO8601FORMAT.format(new Date());
		String modifieddate = "";
		String downloadpath = "";
		String filesize = "";
		long filesize_long = 0;
		int completed = 0;
		
		Log.d(TAG, "start reading");
		while (multiparts.hasNext()) {
			
			FileItemStream item = multiparts.next();
			String name = item.getFieldName();
			try{
				InputStream istream = item.openStream();
				Log.d(TAG, "item name:" + name);
				
				// A file part ends the loop whether or not the earlier fields were enough.
				if (!item.isFormField()) {
		
					if (isDataValid) {
					
						if(JSONUtil.getString(fileresource, "etag") == null) etag = "";
						else etag = JSONUtil.getString(fileresource, "etag");
						if(JSONUtil.getString(fileresource, "mimeType") == null) mimetype = "";
						else mimetype = JSONUtil.getString(fileresource, "mimeType");
						if (JSONUtil.getString(fileresource, "modifiedDate") == null)modifieddate = "";
						else modifieddate = JSONUtil.getString(fileresource, "modifiedDate");
						downloadpath = JSONUtil.getString(fileresource, "downloadPath");
						filesize = JSONUtil.getString(fileresource, "fileSize");
						
						if (id.equals("")||downloadpath == null || filesize == null){
							// File ID generation failed; should not happen
							fileresource = new JSONObject("{'error':'Unknown Errors'}");
							istream.close();
							return fileresource;
						}
						
						try{
							// fileSize arrives as text: 1024 parses, while 1k returns an error
							// reply before any file is created.
							filesize_long = Long.parseLong(filesize);
						}catch(NumberFormatException e){
							fileresource = new JSONObject("{'error':'File size is not a numeric'}");
							istream.close();
							return fileresource;
						}
						
					
						// The file stream is assumed to follow all other form fields
						File filepath = serverContext.getExternalFilesDir(null);
						if (!filepath.exists()) filepath.mkdir();
						
						cachedfile = new File(filepath, id);
						cachedfile.createNewFile();
						FileOutputStream ostream = new FileOutputStream(cachedfile);
					
						try {
							// With false, Streams.copy leaves both streams open, so this method
							// closes them on every path.
							transferredsize = Streams.copy(istream, ostream, false);
						} catch (IOException e) {
							ostream.close();
							throw e;
						}
						// More bytes than declared: the file is cut back to fileSize and marked
						// complete, but transferredsize keeps the copied count, and that count is
						// what the row stores. For example, declared 100 and copied 120 gives a
						// file length of 100 and transferredSize 120.
						if (filesize_long < transferredsize) {
							FileChannel channel =  ostream.getChannel();
							channel.truncate(filesize_long);
							channel.close();
							ostream.close();
							Log.e("/files/new truncated", downloadpath);
							istream.close();
							completed = 1;
						}else if (filesize_long == transferredsize) completed = 1;
						ostream.close();
						
						isFileGenerated = true;
						
					} else {
					
						//Data not valid, e.g. required field missed or wrong format,etc.
						fileresource = new JSONObject("{'error':'Required Data Missed'}");	
					}	
					istream.close();										
					break;	
				
				}else {
					String value = Streams.asString(istream);
					// A downloadPath not starting with /user-data/ is dropped, so it never counts
					// toward isDataValid and no record can be created.
					if (name.equals("downloadPath") &&(!value.startsWith("/user-data/"))) {
						;
					}else fileresource.put(name, value);
					
					// Recomputed after every later field once both are present, always with the
					// createdDate fixed at the start, so the id follows the latest fileSize and
					// downloadPath.
					if (fileresource.has("downloadPath") && fileresource.has("fileSize")) {
						id = generateID(JSONUtil.getString(fileresource, "fileSize")+JSONUtil.getString(fileresource, "downloadPath")+ createddate);
						isDataValid = true;
					}
				}
				istream.close();
			} catch (IOException e) {
				e.printStackTrace();
				// When a read fails after the cached file exists, the partial bytes are kept: the
				// file's length becomes transferredsize and the row is still inserted. If that
				// length already exceeds the declared size, the file is deleted and the oversize
				// error is returned instead.
				if (cachedfile != null) {
					if (cachedfile.exists()) {
						isFileGenerated = true;
						transferredsize = cachedfile.length();
						
						if (filesize_long < transferredsize) {
		
							cachedfile.delete();
							fileresource = new JSONObject("{'error':'File size is larger then declared'}");
							isFileGenerated = false;
							break;
						}else if (filesize_long == transferredsize) completed = 1;
						break;
						
					}
				}				
			}
		}
		
		// Follows the JSON path, rename loop included; fileSize is written unquoted from the
		// string field, which has already parsed as a long.
		if (isDataValid && isFileGenerated) {
			
			try {
				//DB operation
				Cursor resultset;
				
				SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
				while (true) {
					
					String querysql = "SELECT entryid FROM files WHERE id = '"+ id + "'";
					 resultset = DatabaseWrapper.query(db, querysql);
					if (resultset.getCount() > 0) {
						//Repeated entry happens
						ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
						createddate = ISO8601FORMAT.format(new Date());
						id = generateID(filesize + downloadpath + createddate);
						// the cached file follows the record to its new id
						File renamed = new File(cachedfile.getParentFile(), id);
						cachedfile.renameTo(renamed);
						cachedfile = renamed;
						resultset.close();
					}else break;
				}
				resultset.close();
				
				String sql = new String("")
					+ "INSERT INTO files (id, etag, mimeType, createdDate, modifiedDate, downloadPath, fileSize, transferredSize, completed)"
					+ " VALUES ('" + id + "'," + DatabaseUtils.sqlEscapeString(etag) + "," + DatabaseUtils.sqlEscapeString(mimetype) + ",'" + createddate + "'," + DatabaseUtils.sqlEscapeString(modifieddate)
					+"," + DatabaseUtils.sqlEscapeString(downloadpath) + "," + filesize + "," + transferredsize + "," + completed+ ");";

				DatabaseWrapper.update(db, sql);
				db.close();
				
				updateFileResource(fileresource, id, createddate ,String.valueOf(transferredsize), completed>0?true:false);
				
			} catch (SQLiteException se) {
				if (cachedfile != null) {
					if (cachedfile.exists()) cachedfile.delete();
				}
				
				fileresource = new JSONObject("{'error':'Data base error'}");
				return fileresource;
			}			
		}else if (!isDataValid || !fileresource.has("error")) {
			// fields without a file part are missing data too
			fileresource = new JSONObject("{'error':'Data field missed'}");
			return fileresource;
		}
		
		return fileresource;
	}

	/**
	 * Deletes the row, then the cached file only if cachedFileFor accepts the id. A missing id
	 * does nothing, and the reply is always an empty object.
	 */
	private synchronized JSONObject norrelioDeleteFile(JSONObject params) throws IOException,JSONException{

		String id = JSONUtil.getString(params, "id");
		if (id != null){
		
			String sql = "DELETE FROM files WHERE id=" + DatabaseUtils.sqlEscapeString(id);
			SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
			DatabaseWrapper.update(db, sql);
			db.close();
			File	cachefile = cachedFileFor(id);
			if (cachefile != null) {
				if (cachefile.exists()) cachefile.delete();
			}
		}
		
		return new JSONObject();
	}

	/**
	 * params is not read. Rows whose downloadPath contains usbdata are deleted by entryid, and
	 * their cached files are then looked up by id directly under the external files directory.
	 */
	private synchronized JSONObject norrelioDeleteAllFile(JSONObject params) throws IOException,JSONException{
		
		String querysql = "SELECT entryid,id FROM files WHERE downloadPath LIKE '%usbdata%'";
		String deletesql = "DELETE FROM files WHERE entryid IN ";
		SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
		Cursor result = DatabaseWrapper.query(db, querysql);
		String idlist = "(";
		int records = result.getCount();
		int count = 0;
		String[] fileids = new String[records];
		
		while (result.moveToNext()) {
			fileids[count] = result.getString(result.getColumnIndex("id"));
			idlist += result.getInt(result.getColumnIndex("entryid"));
			// A comma is added only between items, by comparing the incremented count with the row
			// total. Rows 3 and 7 give (3,7); no matching rows give ().
			if (++count < records) idlist += ',';
		}
		result.close();
		idlist += ")";
		deletesql += idlist;
		DatabaseWrapper.update(db, deletesql);
		db.close();
		for (String filename : fileids){
			File	cachefile = new File(serverContext.getExternalFilesDir(null), filename);
			if (cachefile != null) {
				if (cachefile.exists()) cachefile.delete();
			}
		}
		return new JSONObject();
	}
	
	/**
	 * Same deletion as the JSON form, using the value of the last form field named id. File parts
	 * are opened and closed without being read.
	 */
	private synchronized JSONObject norrelioDeleteFile(FileItemIterator multiparts) throws IOException,JSONException, FileUploadException {

		String id = null;
		
		if (multiparts != null) {
			while (multiparts.hasNext()) {
				FileItemStream item = multiparts.next();
				String name = item.getFieldName();
				InputStream istream = item.openStream();
				if (item.isFormField()) {
					String value = Streams.asString(istream);
					if(name.equals("id")) {
						id = value;
					}

				}
				istream.close();
			}
		}
		if (id != null) {
			String sql = "DELETE FROM files WHERE id=" + DatabaseUtils.sqlEscapeString(id);
			SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
			DatabaseWrapper.update(db, sql);
			db.close();
			File	cachefile = cachedFileFor(id);
			if (cachefile != null) {
				if (cachefile.exists()) cachefile.delete();
			}
		}
		
		return new JSONObject();
	}
	
	/**
	 * pageToken is a row offset, and nextPageToken is that offset plus the rows returned:
	 * pageToken 20 with 10 rows gives 30. With no rows, neither items nor nextPageToken is set.
	 */
	private JSONObject norrelioFindFile(JSONObject params) throws IOException,JSONException{
		
		JSONObject resp = new JSONObject();
		int pageToken = 0;
		String sql = "SELECT * FROM  files";
	
		if (JSONUtil.getInteger(params,"maxResults") != null){
			int maxresult  = JSONUtil.getInteger(params,"maxResults");
			sql = sql + " LIMIT " + maxresult;
		}
		if (JSONUtil.getInteger(params,"pageToken")!= null) {
			pageToken = JSONUtil.getInteger(params,"pageToken");
			// SQLite takes OFFSET only after a LIMIT; -1 is no limit
			sql = sql + (JSONUtil.getInteger(params,"maxResults") == null ? " LIMIT -1" : "") + " OFFSET " + pageToken;
		
		}
						
		SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
		Cursor result = DatabaseWrapper.query(db, sql);
		int count = result.getCount();
		if (count > 0) {

			JSONArray filearray = new JSONArray();
			while (result.moveToNext()) {
				
				JSONObject fileresouce = new JSONObject();
				generateFileResource(fileresouce, result);
				filearray.put(fileresouce);
			}
			resp.put("items", filearray);
			resp.put("nextPageToken", pageToken + count);
		
		}
		result.close();
		db.close();
		
		
		return resp;
	}

	
	/**
	 * Multipart form of find. A non-numeric maxResults or pageToken throws NumberFormatException
	 * from parseInt.
	 */
	private JSONObject norrelioFindFile(FileItemIterator multiparts) throws IOException,JSONException, FileUploadException {


		JSONObject resp = new JSONObject();
		int pageToken = 0;
		String sql = "SELECT * FROM  files";
		// the fields may come in any order, and SQLite takes OFFSET only after a LIMIT (-1 is none)
		String limit = " LIMIT -1", offset = "";
		
		if (multiparts != null) {
			while (multiparts.hasNext()) {
			
				FileItemStream item = multiparts.next();
				String name = item.getFieldName();
				InputStream istream = item.openStream();

				if (item.isFormField()) {
					String value = Streams.asString(istream);
					if(name.equals("maxResults")) {
						int maxresult  = Integer.parseInt(value);
						limit = " LIMIT " + maxresult;
					}
			
					if (name.equals("pageToken")) {
						pageToken = Integer.parseInt(value);
						offset = " OFFSET " + pageToken;
					
					}
				
				}
				istream.close();
			}
            
		}
		// With only pageToken 20 this gives LIMIT -1 OFFSET 20, and with neither field, LIMIT -1
		// returns every row.
		sql = sql + limit + offset;
				
		SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
		Cursor result = DatabaseWrapper.query(db, sql);
		int count = result.getCount();
		if (count > 0) {

			JSONArray filearray = new JSONArray();
			while (result.moveToNext()) {
				
				JSONObject fileresouce = new JSONObject();
				generateFileResource(fileresouce, result);
				filearray.put(fileresouce);
			}
			resp.put("items", filearray);
			resp.put("nextPageToken", pageToken + count);
		
		}
		result.close();
		db.close();
		
		return resp;

	}

	/**
	 * Without multipart data it returns the row for id. With it, a seek field sets where the
	 * cached file is cut before the next file part is appended, and transferredSize and completed
	 * are then updated from the file length. Form fields only take effect if they precede the file
	 * part.
	 */
	private synchronized JSONObject norrelioFileByID(String id,FileItemIterator multiparts) throws IOException,JSONException, FileUploadException {

		JSONObject	fileresource= new JSONObject();
		long seek_long;
		String sql = "SELECT * FROM files WHERE id=" + DatabaseUtils.sqlEscapeString(id);

		if (multiparts == null) {
			SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
			Cursor result = DatabaseWrapper.query(db, sql);
		
			if (result.getCount() > 0) {
				result.moveToNext();
				generateFileResource(fileresource, result);
			}else {
				fileresource.put("error", "Record not found: " + id);
			}
			result.close();
			db.close();
		}else{
			
			SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
			Cursor result = DatabaseWrapper.query(db, sql);
		
			if (result.getCount() > 0) {

				result.moveToNext();
				generateFileResource(fileresource, result);
				seek_long = 0;
				// Read before the cursor closes; the checks below compare against these values,
				// not against a fresh row.
				long filesize = result.getLong(result.getColumnIndex("fileSize"));			
				long orig_transferredsize = result.getLong(result.getColumnIndex("transferredSize"));
				int orig_completed = result.getInt(result.getColumnIndex("completed"));
				
				result.close();
				db.close();
				
				while (multiparts.hasNext()) {

					FileItemStream item = multiparts.next();
					String name = item.getFieldName();
					InputStream istream = item.openStream();
            
					if (item.isFormField()) {
						
						String value = Streams.asString(istream);
						if(name.equals("etag")) {
							
							// ignored
						} else if (name.equals("seek")) {
							
							seek_long = Long.parseLong(value);
							// For example, with 500 stored, seeks from 0 through 500 are accepted
							// and anything larger gets an error reply.
							if (seek_long > orig_transferredsize) {
								
								fileresource = new JSONObject("{'error':'Seek over transfred size'}");
								return fileresource;
							}
						} else if (name.equals("modifiedDate")) {
							
							// ignored
						}
				
					} else {
						
						File	cachefile = new File(serverContext.getExternalFilesDir(null), id);
						int update_completed = 0;
						
						// A completed record is never written again; the row is re-read and
						// returned as it stands.
						if (orig_completed > 0) {
							
							db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
							Cursor newresult = DatabaseWrapper.query(db, sql);
							
							//Already completed, return the stored record
							newresult.moveToNext();
							generateFileResource(fileresource, newresult);
							newresult.close();
							db.close();
							
							return fileresource;
						}
						
						if (!cachefile.exists()) {
							
							fileresource.put("error", "file not found: " + id);
							
						} else {
							
							// Opened in append mode, so after the file is cut to seek_long the
							// copied bytes start at that offset. With no seek field, the file is
							// emptied and rewritten from the start.
							FileOutputStream ostream = new FileOutputStream(cachefile, true);
							FileChannel channel =  ostream.getChannel();
							channel.truncate(seek_long);
						try{	

							Streams.copy(istream, ostream, false);
							
						}catch(Exception e) {
							Log.e("File Servlet", "Transmitting interrupted!");
						}finally{
							
							channel.close();
							ostream.close();
						}
							long update_transferredsize = cachefile.length();
							// The length comes from the file itself, so bytes kept from earlier
							// transfers count. Bytes beyond fileSize are cut off and the record is
							// marked complete, but the stored transferredSize keeps the length
							// measured before the cut.
							if (update_transferredsize > filesize) {
								
								ostream = new FileOutputStream(cachefile, true);
								channel =  ostream.getChannel();
								channel.truncate(filesize);
								channel.close();
								ostream.close();
								update_completed = 1;
							}else if (update_transferredsize == filesize) update_completed = 1; 
					
							//Update database
							
							String updatesql = "UPDATE files SET transferredSize= "+ update_transferredsize+ ", completed=" + update_completed + " WHERE id=" + DatabaseUtils.sqlEscapeString(id);
							db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
							
							DatabaseWrapper.update(db, updatesql);
							
							// Re-reads the row so the reply shows the updated progress.
							Cursor newresult = DatabaseWrapper.query(db, sql);
							newresult.moveToNext();
							generateFileResource(fileresource, newresult);
							newresult.close();
							db.close();

						}
					}
					istream.close();
				}
			}else {
				result.close();
				db.close();
				fileresource.put("error", "Record not found: " + id);
			}
		}
		return fileresource;

	}


	/**
	 * Checks the access token, then dispatches on the function name. new, delete and find use JSON
	 * params when present and multipart items otherwise, deleteAll needs params, and any other
	 * name is treated as a record id.
	 */
	@Override
	public void handleRequest(NorreLioRequest R) throws JSONException, IOException,
			Exception {
		String funcName = R.getFunc();		
		
		if(!verifyAccessToken(R.access_token)) {
			R.reply(new JSONObject("{'error':'ACCESSVIOLATION'}"));
		}
		else if (funcName.equals("new")) {
			if (R.params != null) {
				R.reply(norrelioNewFile(R.params));
			} else if (R.fileitems != null) {
				R.reply(norrelioNewFile(R.fileitems));
			} else {
				R.reply(new JSONObject("{'error':'No Parameters'}"));
			}
		}
		else if (funcName.equals("delete")) {
			if (R.params != null) {
				R.reply(norrelioDeleteFile(R.params));
			} else if (R.fileitems != null) {
				R.reply(norrelioDeleteFile(R.fileitems));
			} else {
				R.reply(new JSONObject("{'error':'No Parameters'}"));
			}
		}
		else if (funcName.equals("deleteAll")) {
			if (R.params != null) {
				R.reply(norrelioDeleteAllFile(R.params));
			} else {
				R.reply(new JSONObject("{'error':'No Parameters'}"));
			}
		}
		else if (funcName.equals("find")) {
			if (R.params != null) {
				R.reply(norrelioFindFile(R.params));
			} else if (R.fileitems != null) {
				R.reply(norrelioFindFile(R.fileitems));
			} else {
				R.reply(new JSONObject("{'error':'No Parameters'}"));
			}
		}
		else {
			String id = funcName;
			// fileitems may be null, which selects the plain lookup in norrelioFileByID.
			R.reply(norrelioFileByID(id, R.fileitems));
		}		
	}

}
