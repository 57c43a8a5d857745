/*
 * Keeps a string key-value store in a Java Properties file under app storage. Building an instance
 * loads the whole file into a static Properties object, and each set rewrites the whole file. The
 * file, the Properties object and the streams are static, so every instance shares them; a static
 * lock guards construction and writes, while reads go straight to memory. getInstance reuses one
 * instance after the first call.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

public final class ShareProperty {
	private static final String PROPERTY_SUFFIX = "property";
	private static File propertyFile;
	private static Properties properties;
	private static FileInputStream inputStream;
	private static FileOutputStream outputStream;
	public static ShareProperty instance;
	private static ReentrantLock lck = new ReentrantLock();


	String filePath;
	Context context;

	/**
	 * If the file is missing it is created first, so the load reads an empty file. Any IO failure
	 * is only printed and leaves properties empty; the constructor does not throw.
	 */
	public ShareProperty(Context context) {
		lck.lock();
		this.context = context;
		filePath = context.getFilesDir().getAbsolutePath() + "property";
		propertyFile = new File(filePath);

		properties = new Properties();

		if (propertyFile.exists() == false) {
			try {
				propertyFile.createNewFile();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		try {
			inputStream = new FileInputStream(propertyFile);
			properties.load(inputStream);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		};
		lck.unlock();
	}

	/**
	 * Creates the instance on the first call only. Later calls return that instance and ignore the
	 * context passed in.
	 */
	public static ShareProperty getInstance(Context context) {
		if (instance == null) {
			instance = new ShareProperty(context);
		}
		return instance;
	}

	/**
	 * Reads memory only, so it returns null for an unknown key and never touches the file.
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Updates memory first and then stores every property, replacing the file contents. If the
	 * write fails, the new value stays in memory but is not on disk.
	 */
	public void setProperty(String key, String save) {
		lck.lock();
		properties.setProperty(key, save);

		try {
			outputStream = new FileOutputStream(propertyFile);
			properties.store(outputStream, "");

		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		lck.unlock();
	}
}
