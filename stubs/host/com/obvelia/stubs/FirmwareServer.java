/*
 * Stand-in for the firmware server: a real SFTP server (Apache MINA SSHD) on this machine, port
 * 22, serving a folder that holds ftp/ with the firmware files. Its account is sftp_user with
 * the passwords given; FIRMWARE_SCREENS are the placeholders MenuLeftFragment and
 * SettingsActivity default to. The app reaches it through the setting firmware.server=127.0.0.1.
 */
package com.obvelia.stubs;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FirmwareServer implements Closeable {
	public static final String USER = "sftp_user";
	public static final List<String> FIRMWARE_SCREENS = Arrays.asList("PASSWORD_PLACEHOLDER", "YOUR_SFTP_PASSWORD");
	public static final Path FOLDER = Paths.get("stubs/firmware").toAbsolutePath();

	private final SshServer sshd = SshServer.setUpDefaultServer();

	public FirmwareServer(Path folder, List<String> passwords) throws IOException {
		sshd.setHost("127.0.0.1");
		sshd.setPort(22);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && passwords.contains(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(folder));
		sshd.start();
	}

	/** The firmware folder, and the account the two screens log in with. */
	public FirmwareServer() throws IOException {
		this(FOLDER, FIRMWARE_SCREENS);
	}

	@Override
	public void close() throws IOException {
		sshd.stop(true);
	}
}
