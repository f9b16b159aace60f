/*
 * Connects to the local FTP server through FtpUploaderService and stores a file once per
 * data-connection mode, then once by a relative path after changing to a directory other than the
 * root. Each test compares the stored bytes with the source file inside the server's root folder.
 */
package com.privivel.uploader.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.privivel.stubs.FtpStub;
import com.privivel.uploader.config.FtpModePreference;
import com.privivel.uploader.model.FtpDetail;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** E1's mode fallback (PASV_NAT, EPSV, PASV, ACTIVE): each data-connection mode stores a file; a relative path lands under the login directory. */
class FtpUploaderServiceTest {

    @TempDir
    Path dir;

    /** The brand's FTP detail for the FTP stand-in. */
    private static FtpDetail detailOf(FtpStub ftp) {
        FtpDetail detail = new FtpDetail();
        detail.setFtp_host("localhost");
        detail.setFtp_port(ftp.port());
        detail.setFtp_username(FtpStub.USER);
        detail.setFtp_password(FtpStub.PASSWORD);
        return detail;
    }

    @ParameterizedTest
    @EnumSource(FtpModePreference.Mode.class)
    void eachModeStoresTheFileUnderNewFolders(FtpModePreference.Mode mode) throws Exception {
        FtpStub ftp = UploadStandIns.ftp();
        FtpDetail detail = detailOf(ftp);
        // The name has a space, and the bytes include 0, 255 and CR LF, which an ASCII transfer
        // would change, so a byte-for-byte match shows a binary transfer.
        Path file = Files.write(dir.resolve("a b.jpg"), new byte[] {1, 2, 3, 0, (byte) 255, '\r', '\n'});
        // Each mode gets its own folder, so every run must create the nested directories itself.
        String remote = "/northwind/mode-test/01-02-2025/" + mode + "/a b.jpg";

        // The override is static, so finally clears it with the disconnect to keep it out of other
        // tests.
        FtpUploaderService.setModeOverride(mode);
        FTPClient client = FtpUploaderService.createAndConnect(detail);
        try {
            FtpUploaderService.uploadOnClient(client, detail, file.toFile(), remote, null);
        } finally {
            FtpUploaderService.disconnect(client);
            FtpUploaderService.setModeOverride(null);
        }
        // The leading slash is dropped so the remote path resolves inside the server's root
        // folder.
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(ftp.root().resolve(remote.substring(1))));
    }

    @Test
    void relativePathStoresUnderNewFoldersOfTheLoginDirectory() throws Exception {
        FtpStub ftp = UploadStandIns.ftp();
        FtpDetail detail = detailOf(ftp);
        Path file = Files.write(dir.resolve("b.jpg"), new byte[] {4, 5, 6});

        FTPClient client = FtpUploaderService.createAndConnect(detail);
        try {
            // As on a server whose login directory is not the root.
            client.makeDirectory("/login-dir");
            // Changing into /login-dir makes it the working directory, so the relative path must
            // be created under it rather than at the root.
            client.changeWorkingDirectory("/login-dir");
            FtpUploaderService.uploadOnClient(client, detail, file.toFile(), "relative-test/01-02-2025/b.jpg", null);
        } finally {
            FtpUploaderService.disconnect(client);
        }
        assertArrayEquals(Files.readAllBytes(file),
                Files.readAllBytes(ftp.root().resolve("login-dir/relative-test/01-02-2025/b.jpg")));
    }
}
