import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.commons.net.io.Util;

public class FTPUtil {

	public static void uploadDirectory(FTPClient ftpClient,
			String remoteDirPath, String localParentDirPath, String remoteParentDir)
			throws IOException {

		System.out.format("%-30s: %-50s\n", "Listing Directory", localParentDirPath);
		System.out.println("LISTING directory: " + localParentDirPath);
		File localParentDir = new File(localParentDirPath);
		File[] subFiles = localParentDir.listFiles();
		if (subFiles != null && subFiles.length > 0) {
			for (File item : subFiles) {
				String remoteFilePath = remoteDirPath + "/" + remoteParentDir
						+ "/" + item.getName();
				if (remoteParentDir.equals("")) {
					remoteFilePath = remoteDirPath + "/" + item.getName();
				}

				if (item.isFile()) {
					// upload the file
					String localFilePath = item.getAbsolutePath();
					boolean uploaded = uploadSingleFile(ftpClient,
							localFilePath, remoteFilePath);
					if (uploaded) {
						System.out.format("\r%-20s%-10s: %-50s\n", "Uploaded", "100 %",
								localFilePath);
					} else {
						System.out.format("%-30s: %-50s\n", "Error Uploading",
								localFilePath);
					}
				} else {
					// create directory on the server
					boolean created = ftpClient.makeDirectory(remoteFilePath);
					if (created) {
						System.out.format("%-30s: %-50s\n", "Created Dir",
								remoteFilePath);
					} else {
						System.out.format("%-30s: %-50s\n", "Error Dir",
								remoteFilePath);
					}

					// upload the sub directory
					String parent = remoteParentDir + "/" + item.getName();
					if (remoteParentDir.equals("")) {
						parent = item.getName();
					}

					uploadDirectory(ftpClient, remoteDirPath, item.getAbsolutePath(),
							parent);
				}
			}
		}
	}

	/**
	 * Upload a single file to the FTP server
	 * 
	 * @param ftpClient
	 *            an instance of org.apache.commons.net.ftp.FTPClient class.
	 * @param localFilePath
	 *            path of the file to be upload
	 * @param remoteFilePath
	 *            destination path of the file on server
	 * @return true if the file was uploaded successfully, false otherwise
	 * @throws IOException
	 *             if any network or IO error occurred.
	 */
	public static boolean uploadSingleFile(FTPClient ftpClient,
			final String localFilePath, String remoteFilePath)
			throws IOException {
		final File localFile = new File(localFilePath);
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		InputStream inputStream = new FileInputStream(localFile);
		try (inputStream; OutputStream outputStream = new BufferedOutputStream(
					ftpClient.storeFileStream(remoteFilePath),
					ftpClient.getBufferSize())) {
			CopyStreamAdapter streamListener = new CopyStreamAdapter() {
				public void bytesTransferred(long totalBytesTransferred,
						int bytesTransferred, long streamSize) {
					// this method will be called every time some bytes
					// are transferred
					int totalpercent = (int) ((totalBytesTransferred * 100) / localFile
							.length());
					System.out.format("\r%-20s%-10s: %-50s",
							"Uploading", totalpercent + " %", localFilePath);
				}
			};
			Util.copyStream(inputStream, outputStream, ftpClient.getBufferSize(), -1, streamListener);
			outputStream.close();
			inputStream.close();
			if (!ftpClient.completePendingCommand())
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static void downloadDirectory(FTPClient ftpClient, String parentDir,
			String currentDir, String saveDir) throws IOException {
		String dirToList = parentDir;
		if (!currentDir.equals("")) {
			dirToList += "/" + currentDir;
		}
		FTPFile[] subFiles = ftpClient.listFiles(dirToList);
		if (subFiles != null && subFiles.length > 0) {
			for (FTPFile aFile : subFiles) {
				String currentFileName = aFile.getName();
				if (currentFileName.equals(".")
						|| currentFileName.equals("..")
						|| currentFileName.contains("/")
						|| currentFileName.contains(File.separator)) {
					// skip parent directory, the directory itself and names
					// that would lead out of saveDir
					continue;
				}
				String filePath = parentDir + "/" + currentDir + "/"
						+ currentFileName;
				if (currentDir.equals("")) {
					filePath = parentDir + "/" + currentFileName;
				}

				String newDirPath = saveDir + parentDir + File.separator
						+ currentDir + File.separator + currentFileName;
				if (currentDir.equals("")) {
					newDirPath = saveDir + parentDir + File.separator
							+ currentFileName;
				}

				if (aFile.isDirectory()) {
					// create the directory in saveDir
					File newDir = new File(newDirPath);
					boolean created = newDir.mkdirs();
					if (created) {
						System.out.format("%-30s: %-50s\n", "Created Dir",
								newDirPath);
					} else {
						System.out.format("%-30s: %-50s\n", "Error Dir",
								newDirPath);
					}
					// download the sub directory
					downloadDirectory(ftpClient, dirToList, currentFileName,
							saveDir);
				} else {
					// download the file
					boolean success = downloadSingleFile(ftpClient, filePath,
							newDirPath, aFile.getSize());
					if (success) {
						System.out.format("\r%-20s%-10s: %-50s\n","Downloaded", "100 %",
								filePath);
					} else {
						System.out.format("%-30s: %-50s\n", "Error Downloading",
								filePath);
					}
				}
			}
		}
	}

	/**
	 * Download a single file from the FTP server
	 * 
	 * @param ftpClient
	 *            an instance of org.apache.commons.net.ftp.FTPClient class.
	 * @param remoteFilePath
	 *            path of the file on the server
	 * @param savePath
	 *            local path where the file will be stored
	 * @param size
	 *            size of the remote file, used for the progress output
	 * @return true if the file was downloaded successfully, false otherwise
	 * @throws IOException
	 */
	public static boolean downloadSingleFile(FTPClient ftpClient,
			final String remoteFilePath, String savePath, final long size)
			throws IOException {
		final File downloadFile = new File(savePath);
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		File parentDir = downloadFile.getParentFile();
		if (!parentDir.exists()) {
			parentDir.mkdir();
		}
		try (InputStream inputStream = new BufferedInputStream(
					ftpClient.retrieveFileStream(remoteFilePath),
					ftpClient.getBufferSize());
			OutputStream outputStream = new FileOutputStream(savePath)) {
			CopyStreamAdapter streamListener = new CopyStreamAdapter() {
				public void bytesTransferred(long totalBytesTransferred,
						int bytesTransferred, long streamSize) {
					// this method will be called every time some bytes
					// are transferred
					int totalpercent = (int) ((totalBytesTransferred * 100) / size);
					System.out.format("\r%-20s%-10s: %-50s",
							"Downloading", totalpercent + " %", remoteFilePath);
				}
			};
			Util.copyStream(inputStream, outputStream, ftpClient.getBufferSize(),
					-1, streamListener);
			outputStream.close();
			inputStream.close();
			if (!ftpClient.completePendingCommand())
				return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
