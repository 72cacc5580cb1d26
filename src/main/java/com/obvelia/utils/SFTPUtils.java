/*
 * Wraps a JSch session. connect() logs in with a password and opens an SFTP channel kept in sftp,
 * which compareFileName and downloadFile both use, so connect() must succeed before either is
 * called. disconnect() closes the channel, then the session, and can be called again safely after
 * that.
 */
package com.obvelia.utils;

import android.util.Log;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.util.Vector;

/**
 * SFTP client for the firmware server. Firmware files are named "a.b.c.d.bin".
 */
public class SFTPUtils {
	private static final String TAG = "SFTPUtils";
	private static final int TIMEOUT = 5000;

	private final String host;
	private final String username;
	private final String password;
	private final int port;
	private Session session;
	private ChannelSftp sftp;

	public SFTPUtils(String host, String username, String password, int port) {
		this.host = host;
		this.username = username;
		this.password = password;
		this.port = port;
	}

	/** Logs in and opens the SFTP channel; null when that fails. */
	public ChannelSftp connect() {
		try {
			session = new JSch().getSession(username, host, port);
			session.setPassword(password);
			// Accepts the server's host key without checking a known-hosts list.
			session.setConfig("StrictHostKeyChecking", "no");
			// The session connect and the channel connect each wait up to 5000 ms.
			session.connect(TIMEOUT);
			sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect(TIMEOUT);
			return sftp;
		} catch (JSchException e) {
			Log.e(TAG, "connect " + host + ":" + port + " failed: " + e.getMessage());
			// Drops any half-open session so a later connect starts fresh.
			disconnect();
			return null;
		}
	}

	public void disconnect() {
		if (sftp != null) {
			sftp.disconnect();
			sftp = null;
		}
		if (session != null) {
			session.disconnect();
			session = null;
		}
	}

	/** The newest firmware in remotePath that is newer than localName, or null. */
	public String compareFileName(String remotePath, String localName) {
		int[] local = version(localName);
		String newest = null;
		try {
			Vector<?> entries = sftp.ls(remotePath);
			for (Object entry : entries) {
				String name = ((ChannelSftp.LsEntry) entry).getFilename();
				int[] remote = version(name);
				// Versions compare field by field as numbers. With local 1.0.2.3.bin and entries
				// 1.0.9.9.bin and 1.0.10.0.bin, the result is 1.0.10.0.bin; names that don't match
				// the pattern are skipped.
				if (remote != null && compare(remote, local) > 0
						&& (newest == null || compare(remote, version(newest)) > 0)) {
					newest = name;
				}
			}
		} catch (SftpException e) {
			// A failed listing returns whatever was found before the failure, or null if nothing
			// was.
			Log.e(TAG, "ls " + remotePath + " failed: " + e.getMessage());
		}
		return newest;
	}

	/** Fetches remotePath/remoteName to localPath/localName; whether the file arrived. */
	public boolean downloadFile(String remotePath, String remoteName, String localPath, String localName) {
		try {
			// Creates the local folder first; the file is written to localPath/localName.
			new File(localPath).mkdirs();
			sftp.get(remotePath + "/" + remoteName, new File(localPath, localName).getPath());
			return true;
		} catch (SftpException | RuntimeException e) {
			Log.e(TAG, "download " + remoteName + " failed: " + e.getMessage());
			return false;
		}
	}

	/** The four numbers of "a.b.c.d.bin", or null for any other name. */
	private static int[] version(String name) {
		// Requires exactly four dot-separated digit groups followed by .bin, so 1.2.3.bin or
		// v1.2.3.4.bin give null.
		if (name == null || !name.matches("\\d+\\.\\d+\\.\\d+\\.\\d+\\.bin")) {
			return null;
		}
		String[] parts = name.split("\\.");
		int[] version = new int[4];
		for (int i = 0; i < 4; i++) {
			version[i] = Integer.parseInt(parts[i]);
		}
		return version;
	}

	private static int compare(int[] a, int[] b) {
		for (int i = 0; i < 4; i++) {
			if (a[i] != b[i]) {
				// The sign of the first differing field decides the order; equal versions give 0.
				return a[i] - b[i];
			}
		}
		return 0;
	}
}
