/*
 * Static file helpers for writing a stream to a file, copying, reading text, and creating,
 * renaming and deleting files and directories. Many methods first pass paths through
 * parseFilePath, which turns both '/' and '\' into the platform separator. copyFile, copyFileNew,
 * fileOutput, deleteFile, string2File and getStringFromFile use paths as given. Most failures are
 * printed and reported as false or null, while isValidateOrMakeNewFile, string2File,
 * string2OutputStream, getStringFromFile and deleteDirectory can throw. Several methods close the
 * streams they are handed.
 */
package org.galrerex.stone.stoneComEx.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *	对于java文件的IO操作。
 * 
 */
public class IOUtil {
	protected final static Logger logger = LogManager.getLogger(IOUtil.class);
	public final static byte UPLOAD_BY_LOCAL = 1;
	public final static byte UPLOAD_BY_INS = 2;
	public final static byte UPLOAD_BY_URL = 3;
	
	/**
	 * Writes the whole stream to fileName, creating missing parent directories and the file
	 * itself, and overwriting any existing content. Returns false for a null stream or on any
	 * exception. ins is closed in every case, so the caller cannot reuse it.
	 */
	public static boolean uploadFile(String fileName, InputStream ins){
		
		boolean success = true;
		
		if(ins == null){
			return false;
		}
		fileName = IOUtil.parseFilePath(fileName);
		File file = new File(fileName);
		byte[] bytes = new byte[4096];
		FileOutputStream fileOutput = null;
		
		try{
			while(!file.exists()){
				
				File parentFile = file.getParentFile();
				
				if(!parentFile.exists()){
					parentFile.mkdirs();
				}
				file.createNewFile();
			}
			
			fileOutput = new FileOutputStream(file);

			int length = 0;
			// Copies up to 1024 bytes per read until read returns -1. A read of 0 bytes just
			// repeats the loop.
			while(length >= 0){
				
				length = ins.read(bytes, 0, 1024);
				if(length >= 0){
					fileOutput.write(bytes, 0, length);
				}
			}
			ins.close();
			fileOutput.flush();
			fileOutput.close();
			
		}
		catch(Exception e){
			e.printStackTrace();
			success = false;
		}
		finally {
			IOUtils.closeQuietly(ins);
			IOUtils.closeQuietly(fileOutput);
		}
		
		return success;
		
	}

	/**
	 * Copies with one FileChannel.transferTo call covering in.size() bytes from position 0. The
	 * target is created or truncated, and its parent directory must already exist. Returns false
	 * only if an exception is thrown; errors while closing are printed and still return true.
	 */
	public static boolean copyFileNew(String oldPath, String newPath){

		FileChannel in = null;

		FileChannel out = null;


		try {

			in = new FileInputStream(oldPath).getChannel();

			out = new FileOutputStream(newPath).getChannel();

			in.transferTo(0, in.size(), out);

		} catch (Exception ex) {

			ex.printStackTrace();

			return false;

		} finally {

			if (in != null) {

				try {

					in.close();

				} catch (IOException e) {

					e.printStackTrace();

				}

			}

			if (out != null) {

				try {

					out.close();

				} catch (IOException e) {

					e.printStackTrace();

				}

			}

		}
		return true;
	}

	/**
	 * 拷贝文件
	 * @param oldPath
	 * @param newPath
	 * @return 拷贝是否成功
	 */
	public static boolean copyFile(String oldPath, String newPath){
		// A missing source returns false without touching the target.
		File f = new File(oldPath);
		if (!f.exists()){
			logger.error("file not exist:"+ oldPath);
			return false;
		}
		FileOutputStream fileOutput = null;
		FileInputStream fileinput = null;
		byte[] bytes = new byte[4096];
		File nf = new File(newPath);
		try{
			// Missing parent directories of the target are created. The target file itself is
			// created when the FileOutputStream below opens it.
			if (!nf.exists()){
				File pf = nf.getParentFile();
				if (!pf.exists()){
					pf.mkdirs();
				}
				pf.createNewFile();
			}
			fileinput = new FileInputStream(f);
			fileOutput = new FileOutputStream(nf);
			int length = 0;
			while (length >= 0){
				length = fileinput.read(bytes, 0, 1024);
				if(length >= 0){
					fileOutput.write(bytes, 0, length);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}finally {
			// Errors while closing are only printed, so a completed copy still returns true.
			try {
				if (fileinput!=null){
					fileinput.close();
				}
				if (fileOutput!= null){
					fileOutput.flush();
					fileOutput.close();
				}
			}catch (IOException e){
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * 将指定文件内容通过OutputStream输出
	 * @param fileFullName 指定文件完整路径的文件的名称
	 * @param out 数据流
	 * @return 发送文件是否成功
	 * @throws IOException
	 */
	public static boolean fileOutput(String fileFullName, OutputStream out) throws IOException {
		// Streams the file to out in chunks of up to 4096 bytes.
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		int bytesRead = 0;
		try {
			bis = new BufferedInputStream(new FileInputStream(fileFullName));
			// out is wrapped and closed in finally, so the caller's stream is closed too.
			bos = new BufferedOutputStream(out);
			byte[] buff = new byte[4096];
			while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
				bos.write(buff, 0, bytesRead);
			}
		} catch (FileNotFoundException fnfex) {
			// A missing file or a read/write error returns false. Errors from the closes in
			// finally propagate as IOException.
			return false;
		} catch (IOException e) {
            return false;
        } finally {
			if (bis != null) {
				bis.close();
			}
			if (bos != null) {
				bos.close();
			}
		}
		return true;
	}

	/**
	 * Appends the file's bytes to ops and returns the same stream, still open. Returns null when
	 * ops is null or when reading or writing fails, in which case ops may already be partly
	 * written.
	 */
	public static OutputStream getFile(String fileName, OutputStream ops){
		if(ops == null){
			return null;
		}
		fileName = IOUtil.parseFilePath(fileName);
		File file = new File(fileName);
		byte[] bytes = new byte[4096];
		try (FileInputStream fileInput = new FileInputStream(file)) {
			int length = 0;
			while(length >= 0){

				length = fileInput.read(bytes, 0, 1024);
				if(length >= 0){
					ops.write(bytes, 0, length);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return ops;
	}

	/**
	 * Creates only the last directory in the path. Returns false if its parent is missing or the
	 * directory already exists.
	 */
	public static boolean createSingleFolder(String catalogName){
		
		catalogName = IOUtil.parseFilePath(catalogName);
		
		File file = new File(catalogName);
		
		return file.mkdir();
	}

	/**
	 * Creates every missing directory on the path. Returns false if the directory already exists.
	 */
	public static boolean createMulFolder(String catalogName){
		
		catalogName = IOUtil.parseFilePath(catalogName);
		
		File file = new File(catalogName);
		
		return file.mkdirs();
	}
	
	/**
	 * Searches the unnormalized name for the platform separator to create parent directories, then
	 * creates the file at the normalized path. Returns true unless an IOException occurs,
	 * including when the file already existed.
	 */
	public static boolean createSingleFile(String fileName){
		
		boolean success = true;
		
		if(fileName == null){
			return false;
		}
		else{
			int lastSeparator = fileName.lastIndexOf(File.separator);
			if (lastSeparator != -1){
				String parentCatalog = fileName.substring(0, lastSeparator);
				File file = new File(parentCatalog);
				if (!file.isDirectory()){
					 IOUtil.createMulFolder(fileName.substring(0, lastSeparator));
				}
			}
			File file = new File(IOUtil.parseFilePath(fileName));
			try{
				file.createNewFile();
			}
			catch(IOException e){
				e.printStackTrace();
				success = false;
			}
		}
		return success;
	}
	
	/**
	 * Deletes a file, or a directory tree depth-first. Only the final delete of catalog decides
	 * the result: a child that could not be removed leaves the directory non-empty, so that delete
	 * returns false.
	 */
	public static boolean delFolder(File catalog){
		
		boolean success = true;
		
		if  (!catalog.isDirectory()) {
			success = catalog.delete();
		}
		else{
			File[] entries = catalog.listFiles();
			int sz = entries.length;
			for (int i = 0; i < sz; i++) {
				if (entries[i].isDirectory()) {
					IOUtil.delFolder(entries[i]);
					// 递归
				} else {
					entries[i].delete();
				}
			}
			success = catalog.delete();
		}
		
		return success;
	}

	/**
	 * Same as dragFile. File.renameTo moves directories as well as files.
	 */
	public static boolean dragFolder(String oldName, String newName){
		return IOUtil.dragFile(oldName, newName);
	}
	/**
	 * Moves or renames with File.renameTo, whose result depends on the platform; for example, a
	 * move across file systems can return false.
	 */
	public static boolean dragFile(String oldName, String newName){
		
		oldName = IOUtil.parseFilePath(oldName);
		
		newName = IOUtil.parseFilePath(newName);
		
		File oldFile = new File(oldName);
		File newFile = new File(newName);
		return oldFile.renameTo(newFile);
	}
	
	/**
	 * Reads the file as text in the platform default charset and joins the lines without line
	 * breaks. On a missing or unreadable file it prints the error and returns what was read so
	 * far, possibly an empty string.
	 */
	public static String getXmlFile(String path){
		
		StringBuffer fileStringBuffer = new StringBuffer();
		
		path = IOUtil.parseFilePath(path);
		
		try (FileReader fis  = new FileReader(path);
			BufferedReader bReader = new BufferedReader(fis)) {
			
			String tempLine = null;
			do{
				tempLine = bReader.readLine();
				if (tempLine != null) {
					fileStringBuffer.append(tempLine);
				}
			}while(tempLine != null);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return fileStringBuffer.toString();
	}
	
	/**
	 * Replaces each '/' or '\' with File.separator and leaves all other characters unchanged; null
	 * stays null. Example on Unix: "a\b/c" becomes "a/b/c".
	 */
	public static String parseFilePath(String filePath){
		
		if(filePath == null){
			return null;
		}else{
			
			char[] pathCharArray = filePath.toCharArray();
			
			StringBuffer pathBuffer = new StringBuffer();
			
			Character backslash = new Character('\\');
			Character slash = new Character('/');
			
            for (int i = 0; i < pathCharArray.length; i++) {
                if (backslash.equals(new Character(pathCharArray[i])) || slash.equals(new Character(pathCharArray[i]))) {
                	pathBuffer.append(File.separator);
                } else {
                	pathBuffer.append(pathCharArray[i]);
                }
            }
			
			return pathBuffer.toString();
		}
	}

	/**
	 * Deletes a directory tree. Throws IllegalArgumentException for null or a non-directory.
	 * Returns false at the first plain file that cannot be deleted, leaving the rest in place.
	 * Results from subdirectories are not checked, so leftovers show up when the final dir.delete
	 * returns false.
	 */
	public static boolean deleteDirectory(File dir) throws IOException {

        boolean success = false;

        if (dir != null && dir.isDirectory()) {

            File[] entries = dir.listFiles();
            int sz = entries.length;

            for (int i = 0; i < sz; i++) {

                if (entries[i].isDirectory()) {
                	deleteDirectory(entries[i]);
                } else {
                	success = entries[i].delete();
                	if(!success){
                		return success;
                	}
                }
            }

            success = dir.delete();
        }else{
        	throw new IllegalArgumentException("Argument " + dir + " is not a directory. ");
        }
        
        return success;
    }
	   
    /**
     * Both paths are normalized. An existing target is deleted first; otherwise the target's
     * parent directories are created. Then the file is renamed.
     */
    public static boolean reFileRename(String oldPath, String newPath){

        oldPath = IOUtil.parseFilePath(oldPath);
        newPath = IOUtil.parseFilePath(newPath);
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);

        if(newFile.exists()){
            newFile.delete();
        }
        else{
            newFile.getParentFile().mkdirs();
        }
        return oldFile.renameTo(newFile);
    }

	/**
	 * Returns false when the file is missing, otherwise the result of File.delete.
	 */
	public static boolean deleteFile(String filepath) {
		File file = new File(filepath);
		if (file != null && file.exists()) {
			return file.delete();
		}
		return false;
	}

	public static boolean deleteFile(File file) {
		if (file != null && file.exists()) {
			return file.delete();
		}
		return false;
	}

	public static File getFile(String path) {
		return new File(parseFilePath(path));
	}
	
	/**
	 * Returns true if the file exists as a regular file or was created along with its parent
	 * directories, and false if either creation fails. Throws IllegalStateException if the path
	 * exists but is not a regular file.
	 */
	public static boolean isValidateOrMakeNewFile(File file) throws Exception {
		if (!file.exists()) {
			File parentFile = file.getParentFile();
			if (!parentFile.exists()) {
				if (!parentFile.mkdirs()) {
					return false;
				}
			}
			if(!file.createNewFile()) {
				return false;
			}
		} else {
			if (!file.isFile()) {
				throw new IllegalStateException(file.getAbsolutePath() + " is not file");
			}
		}
		return true;
	}
	
	/**
	 * Writes the string as UTF-8, replacing any previous content. Null arguments throw
	 * NullPointerException, and the method returns false when the file cannot be prepared.
	 */
	public static boolean string2File(String string, File file) throws Exception {
		boolean ret = false;
		if(string == null || file == null) {
			throw new NullPointerException("string or file is null");
		}
		if (!isValidateOrMakeNewFile(file)) {
			return ret;
		}
		ret = string2OutputStream(string, new FileOutputStream(file));
		return ret;
	}
	
	public static boolean string2File(String string, String filePath) throws Exception {
		return string2File(string, new File(filePath));
	}

	/**
	 * Closes out in every case, so the caller cannot write to the stream afterwards. Exceptions
	 * are rethrown after closing.
	 */
	public static boolean string2OutputStream(String string, OutputStream out) throws Exception {
		boolean ret = false;
		if(string == null || out == null) {
			throw new NullPointerException("string or outputStream is null");
		}
		OutputStreamWriter osw = null;
		try {
			osw = new OutputStreamWriter(out, Charset.forName("UTF-8"));
			osw.write(string);
			osw.flush();
			ret = true;
		} catch (Exception e) {
			throw e;
		} finally {
			if (out != null) {
				out.close();
			}
			if (osw != null) {
				osw.close();
			}
		}
		return ret;
	}
	
	/**
	 * Reads in the platform default charset and joins the lines without line breaks. A missing
	 * file throws.
	 */
	public static String getStringFromFile(String path) throws Exception {
		BufferedReader reader = null;
		try {
			StringBuilder str = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
			String tmp = reader.readLine();
			while(tmp != null) {
				str.append(tmp);
				tmp = reader.readLine();
			}
			return str.toString();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}
	
}
