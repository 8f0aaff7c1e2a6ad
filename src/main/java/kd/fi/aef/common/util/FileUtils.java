/*
 * Provides static file helpers for the archiving module. They fetch bytes from plain URLs, the
 * temp file cache, the attachment file service or the print service. They build per-account,
 * per-user working folders under the configured user.home and extract XBRL from OFD or PDF files.
 * They also zip a folder's top-level files and then delete that folder. Export flows run in this
 * order: get a folder from getSecondLastDir or getPoolXbrlDir, zip it with zipFiles into a zip
 * stored outside that folder, then remove the folder with deleteFile. The print helpers choose
 * old-template or new-template output by an integer type, and every filesystem path goes through
 * getFile.
 */
package kd.fi.aef.common.util;

import api.VoucherFileUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.api.PrintContext;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.print.NotePrintService;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * 文件工具类
 */
public class FileUtils {
    /**
     * One shared logger for all the static methods. Many failures here are logged and then
     * swallowed, so the log is often the only trace of a failed read or zip.
     */
    private static final Log logger = LogFactory.getLog(FileUtils.class);

    /**
     * Name of the subfolder under the per-user download folder where getElecLastDir places
     * extracted XBRL files.
     */
    private static final String elecDir = "elecDir";
    /**
     * Name of the subfolder under the per-user pool folder. getPoolXbrlDir appends a page id below
     * it.
     */
    private static final String xbrlDir = "xbrlDir";

    /**
     * 根据URL地址下载文件，带configKey的从临时文件缓存下载，http开头的直接下载，否则走文件服务下载
     *
     * @throws IOException
     */
    public static byte[] downLoadAnyUrl(String urlstr) throws IOException {
        byte[] data = null;
        //url以http开头
        if (urlstr.startsWith("http")) {
            if (urlstr.contains("configKey=")) {
                //地址带configKey，从临时文件缓存下载
                data = downLoadFileFromUrl(urlstr);
            } else {
                data = downLoadFromUrl(urlstr);
            }
        } else {
            if (urlstr.contains("configKey=")) {
                //地址带configKey，从临时文件缓存下载
                data = downLoadFileFromUrl(urlstr);
            } else {
                //其他地址走文件服务下载
                data = downLoadHttpsFile(urlstr);
            }
        }
        return data;
    }

    /**
     * 下载打印附件，获取pdf文件
     *
     * @param url 打印附件url
     */
    public static byte[] downLoadFromPrintUrl(String url) throws IOException {
        // The print service resolves the URL to a stream. The finally block closes that stream
        // even when the copy fails. The in-memory buffer holds no resource, so it is not closed.
        InputStream inputStream = BosPrintServiceHelper.getFileInputStream(url);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            IOUtils.copy(inputStream, bos);
        } finally {
            closeInputStreamQuietly(inputStream);
        }
        return bos.toByteArray();
    }

    /**
     * 根据URL地址下载文件
     */
    public static byte[] downLoadFromUrl(String urlstr) throws IOException {
        URL url = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Text that cannot be parsed as a URL throws MalformedURLException, an IOException, which
        // reaches the caller. The whole response body is buffered in memory before it is returned.
        url = new URL(urlstr);
        DataInputStream dataInputStream = new DataInputStream(url.openStream());
        try {
            IOUtils.copy(dataInputStream, bos);
        } finally {
            closeInputStreamQuietly(dataInputStream);
        }
        return bos.toByteArray();
    }

    public static String getElecLastDir() {
        // Resolves to user.home/AEFDOWNLOAD/<accountId><userId>/elecDir. The folder is created on
        // demand, and the result of mkdirs is not checked.
        String lastDir = getSecondLastDir() + File.separator + elecDir;
        File file = getFile(lastDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return lastDir;
    }

    /**
     * 根据文件路径获取文件数组
     *
     * @param urlstr 文件路径
     * @return 字节数组
     */
    public static byte[] getElecFile(String urlstr) {
        // Any failure, such as a missing file, is only logged. The caller then gets an empty or
        // partly filled array instead of an exception, so a missing file looks the same as an
        // empty one.
        File file = getFile(urlstr);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            IOUtils.copy(fileInputStream, bos);
        } catch (Exception e) {
            logger.error(e);
        } finally {
            closeInputStreamQuietly(fileInputStream);
        }
        return bos.toByteArray();
    }


    /**
     * 解析OFD或PDF文件并保存xbrl文件
     *
     * @param ofdFilePath OFD文件路径
     * @param ticketType  票据类型
     * @param uniqueCode  唯一码
     * @return xbrl文件路径
     */
    public static String extractElecXBRL(String ofdFilePath, String ticketType, String uniqueCode) {
        // The target name is <ticketType>_<yyyyMMdd>_<uniqueCode>.xml inside the elec folder.
        // Extracting again with the same ticket type and code on the same day writes to the same
        // path.
        String date = DateUtil.format(new Date(), "yyyyMMdd");
        String fullPath = getElecLastDir() + File.separator + ticketType + "_" + date + "_" + uniqueCode + ".xml";
        try {
            // The suffix check is case-sensitive and accepts only ".ofd" or ".pdf". Any other
            // suffix skips extraction but still returns the computed path, and no file may exist
            // there.
            if (ofdFilePath.endsWith(".ofd")) {
                VoucherFileUtil.extractXBRLFromOFD(ofdFilePath, fullPath);
            } else if (ofdFilePath.endsWith(".pdf")) {
                VoucherFileUtil.extractXBRLFromPDF(ofdFilePath, fullPath);
            }
            return fullPath;

        } catch (Exception e) {
            // Every extraction failure becomes a KDBizException whose message carries the full
            // stack trace text of the cause.
            throw new KDBizException(String.format(ResManager.loadKDString("解析xbrl文件失败，原因为“%s”。", "FileUtils_0", "fi-aef-common", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
    }

    /**
     * 获得归档池文件夹路径
     *
     * @return 文件夹路径
     */
    public static String getPoolDir() {
        // The path is user.home/ARCHIVEPOOL/<accountId><userId>, with the two ids joined without a
        // separator. It needs a current RequestContext.
        String property = ConfigurationUtil.getString("user.home");
        String dirPath = property + File.separator + "ARCHIVEPOOL" + File.separator + RequestContext.get().getAccountId() + RequestContext.get().getCurrUserId();
        File file = getFile(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dirPath;
    }

    /**
     * 获得归档池的XBRL文件夹路径
     *
     * @return 文件夹路径
     */
    public static String getPoolXbrlDir(String pageId) {
        // A per-page subfolder keeps XBRL files from different pages of the same user apart, so
        // exportPool zips only one page's files.
        String dirPath = getPoolDir() + File.separator + xbrlDir + File.separator + pageId;
        File file = getFile(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dirPath;
    }

    /**
     * 获得xbrl最后文件夹
     */
    public static String getLastXbrlDir() {
        // XBRL output goes straight into the per-user download folder, not a subfolder. exportNew
        // later zips exactly this folder.
        return getSecondLastDir();
    }

    /**
     * 对目标文件夹下的文件进行压缩打包,并删除源文件
     *
     * @param dirPath 压缩目标对应的文件路径
     */
    public static void zipSpecFile(String dirPath) {
        // The zip sits next to the folder. For example, "x/out" produces "x/out.zip", so deleting
        // the folder afterwards leaves the zip in place.
        String zipName = dirPath + ".zip";
        File zipFile = getFile(zipName);
        File zipDir = getFile(dirPath);
        File[] fileList = zipDir.listFiles();
        if (null != fileList && fileList.length > 0) {
            try {
                zipFiles(fileList, zipFile);
            } catch (Exception e) {
                // A failed zip is removed; the source folder, the only copy of its files, stays.
                logger.error("文件压缩失败", e);
                deleteFile(zipName);
                return;
            }
        } else {
            // An empty or unreadable folder produces no zip, and the folder is still removed after
            // this log line.
            logger.info(String.format("压缩的目标文件夹为空，%s", dirPath));
        }
        //压缩之后删除源文件
        deleteFile(dirPath);
    }

    /**
     * 导出新文件
     */
    public static Map<String, String> exportNew(String socialcreditcode) {
        // The result map holds "fileName" only when the zip file exists afterwards. An empty map
        // tells the caller that nothing was exported.
        Map<String, String> exportResult = new HashMap<>();
        // The zip goes to user.home/AEFDOWNLOAD/receiver_<code>_<millis>.zip. That is one level
        // above the per-user folder being zipped, so the zip is not among its own inputs and
        // survives the deletion of that folder.
        String zipFilePath = getXbrlTempPath(socialcreditcode);
        File zipFile = getFile(zipFilePath);
        String zipDirPath = getSecondLastDir();
        File zipDir = getFile(zipDirPath);
        // Only the files at the top level of the folder are listed; a subfolder such as elecDir
        // holds work files, not export files. null (folder unreadable) and zero files both take
        // the empty branch.
        File[] fileList = zipDir.listFiles(File::isFile);
        if (null != fileList && fileList.length != 0) {
            try {
                zipFiles(fileList, zipFile);
            } catch (Exception e) {
                // A failed zip is removed and reported as nothing exported; the sources stay.
                logger.error("文件压缩失败", e);
                deleteFile(zipFilePath);
                return exportResult;
            }
            if (zipFile.exists()) {
                exportResult.put("fileName", zipFile.getPath());
            }
            //压缩之后删除源文件
            deleteFile(zipDirPath);
            logger.info("文件压缩结果{}", SerializationUtils.toJsonString(exportResult));
            return exportResult;
        } else {
            // The empty branch also deletes the per-user folder, so the next export starts with a
            // fresh folder.
            logger.info(String.format("导出的文件为空，%s", zipDirPath));
            //删除空文件夹
            deleteFile(zipDirPath);
            return exportResult;
        }
    }

    /**
     * Each source file becomes one entry named by its bare file name, with no folder part. The
     * target is created first, and a false result from createNewFile, or an IOException, ends the
     * call with a KDBizException before anything is written. A read or write error while zipping
     * also ends it with a KDBizException.
     */
    private static void zipFiles(File[] srcFiles, File zipFile) {

        // 判断压缩后的文件存在不，不存在则创建
        if (!zipFile.exists()) {
            try {
                boolean created = zipFile.createNewFile();
                if (!created) {
                    throw new KDBizException(String.format(ResManager.loadKDString("创建文件出错，文件%s不合法。", "FileUtils_3", "fi-aef-common", new Object[0]), zipFile.getAbsolutePath()));
                }
            } catch (IOException e) {
                logger.error(e);
                throw new KDBizException(e.getMessage());
            }
        }
        // Opening the FileOutputStream truncates any existing content. Try-with-resources closes
        // the zip stream before the file stream, which lets the zip stream finish the archive
        // while the file is still open.
        try (
                FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
                ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
        ) {
            for (File srcFile : srcFiles) {
                // Each source gets its own input stream, which is closed after its entry, so a
                // long file list never holds more than one input open.
                try (FileInputStream fileInputStream = new FileInputStream(srcFile)) {
                    ZipEntry zipEntry = new ZipEntry(srcFile.getName());
                    zipOutputStream.putNextEntry(zipEntry);

                    // 读取待压缩的文件并写进压缩包
                    int len;
                    // The file is copied in 1024-byte chunks. The loop ends when read returns -1
                    // at end of file.
                    byte[] buffer = new byte[1024];
                    while ((len = fileInputStream.read(buffer)) > 0) {
                        zipOutputStream.write(buffer, 0, len);
                    }
                    // 关闭条目、继续条目的操作
                    zipOutputStream.closeEntry();

                }
            }

        } catch (IOException e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Creates user.home/AEFDOWNLOAD if needed. The millisecond suffix keeps two exports for the
     * same credit code from getting the same zip name.
     */
    private static String getXbrlTempPath(String socialcreditcode) {
        String property = ConfigurationUtil.getString("user.home");
        String dirPath = property + File.separator + "AEFDOWNLOAD";
        File file = getFile(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        String fullPath = dirPath + File.separator + "receiver_" + socialcreditcode + "_" + System.currentTimeMillis() + ".zip";
        return fullPath;
    }


    /**
     * Walks directories depth-first. Each file's entry name is its absolute path from the first
     * occurrence of dirName onward. For example, with dirName "AEFDOWNLOAD",
     * "/home/u/AEFDOWNLOAD/k/a.xml" becomes "AEFDOWNLOAD/k/a.xml".
     */
    private static void zipFile(String[] files, ZipOutputStream out, String dirName) {
        try {
            for (String fileName : files) {
                File file = getFile(fileName);
                String path = file.getAbsolutePath();
                if (file.isDirectory()) {
                    File[] listFiles = file.listFiles();
                    if (null != listFiles) {
                        String[] tempFiles = new String[listFiles.length];
                        int i = 0;
                        for (File temp : listFiles) {
                            // Children are passed as absolute paths, so the recursion sees full
                            // paths and the dirName lookup below works at every depth.
                            tempFiles[i++] = temp.getAbsolutePath();
                        }
                        zipFile(tempFiles, out, dirName);
                    }

                } else {
                    int index = -1;
                    if (path.contains(dirName)) {
                        index = path.indexOf(dirName);
                    }
                    // A file whose path lacks dirName returns from the whole call. The remaining
                    // entries of this array are then not added.
                    if (index == -1) {
                        return;
                    }
                    path = path.substring(index);
                    try (BufferedInputStream in = new BufferedInputStream(
                            new FileInputStream(file))) {
                        ZipEntry entry = new ZipEntry(path);
                        // DEFLATED lets ZipOutputStream compute size and CRC itself, so they need
                        // not be set on the entry in advance.
                        entry.setMethod(ZipEntry.DEFLATED);
                        out.putNextEntry(entry);
                        int len = 0;
                        byte[] buf = new byte[1024];
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        out.closeEntry();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including one from a recursive call, is logged here and not reported to
            // the caller.
            logger.error(e);
        }
    }

    /**
     * Per-user download root: user.home/AEFDOWNLOAD/<accountId><userId>. For example, account
     * "100" and user "7" give ".../AEFDOWNLOAD/1007". It is created on first use and shared by
     * getElecLastDir, getLastXbrlDir and exportNew.
     */
    private static String getSecondLastDir() {
        String property = ConfigurationUtil.getString("user.home");
        String dirPath = property + File.separator + "AEFDOWNLOAD" + File.separator + RequestContext.get().getAccountId() + RequestContext.get().getCurrUserId();
        File file = getFile(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dirPath;
    }


    /**
     * Creates the whole folder chain if missing and returns the same string it was given.
     */
    public static String getXbrlWriteDir(String path) {
        File file = getFile(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * 核对ofd文件并解析落地xbrl文件
     *
     * @param ofdFilePath 上传到服务器的ofd路径
     * @param xbrlPath    输出xbrl文件路径
     */
    public static void extractXBRL(String ofdFilePath, String xbrlPath) {
        // Uses the same suffix dispatch as extractElecXBRL, but the caller supplies the output
        // path and nothing is returned. Other suffixes do nothing silently.
        try {
            if (ofdFilePath.endsWith(".ofd")) {
                VoucherFileUtil.extractXBRLFromOFD(ofdFilePath, xbrlPath);
            } else if (ofdFilePath.endsWith(".pdf")) {
                VoucherFileUtil.extractXBRLFromPDF(ofdFilePath, xbrlPath);
            }
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("解析xbrl文件失败，原因为“%s”。", "FileUtils_0", "fi-aef-common", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
    }

    /**
     * 获得导出归档池的文件
     *
     * @param socialCreditCode 统一社会信用代码
     * @param pageId           页面id
     * @return 返回压缩后的文件路径
     */
    public static Map<String, String> exportPool(String socialCreditCode, String pageId) {
        Map<String, String> exportResult = new HashMap<>();
        // 获取文件路径
        String zipFilePath = getPoolDir() + File.separator + "receiver_" + socialCreditCode + "_" + System.currentTimeMillis() + ".zip";
        File zipFile = getFile(zipFilePath);
        // getPoolXbrlDir creates the page folder when it is absent. An unknown pageId therefore
        // gives an empty folder, which is then deleted, and an empty result map.
        String zipDirPath = getPoolXbrlDir(pageId);
        // 找到需要打成zip的文件夹
        File zipDir = getFile(zipDirPath);
        File[] fileList = zipDir.listFiles();
        if (null != fileList && fileList.length != 0) {
            try {
                zipFiles(fileList, zipFile);
            } catch (Exception e) {
                logger.error("文件压缩失败", e);
            }
            if (zipFile.exists()) {
                exportResult.put("fileName", zipFile.getPath());
            }
            // 压缩之后删除源文件，达到移动的效果
            deleteFile(zipDirPath);
            logger.info("文件压缩结果{}", SerializationUtils.toJsonString(exportResult));
            return exportResult;
        } else {
            logger.info(String.format("导出的文件为空，%s", zipDirPath));
            // 删除空文件夹
            deleteFile(zipDirPath);
            return exportResult;
        }
    }


    //删除文件
    public static void deleteFile(String deletePath) {
        // A path that does not exist is a no-op. Otherwise deleteKd removes it, and any failure
        // throws.
        File file = getFile(deletePath);
        if (file.exists()) {
            deleteKd(file);
        }

    }

    /**
     * Deletes depth-first: plain files first, then subfolders recursively, and the folder itself
     * last. The first file that cannot be deleted throws a KDBizException, and everything deleted
     * before it stays deleted.
     */
    public static void deleteKd(File file) {
        if (!file.isDirectory()) {
            if (!file.delete()) {
                throw new KDBizException(String.format(ResManager.loadKDString("原文件%s无法删除。", "FileUtils_1", "fi-aef-common", new Object[0]), file.getAbsolutePath()));
            }
        } else if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            for (File delfile : fileList) {
                if (!delfile.isDirectory()) {
                    if (!delfile.delete()) {
                        throw new KDBizException(String.format(ResManager.loadKDString("原文件%s无法删除。", "FileUtils_1", "fi-aef-common", new Object[0]), delfile.getAbsolutePath()));
                    }
                } else if (delfile.isDirectory()) {
                    deleteKd(delfile);
                }
            }
            // A folder can only be removed once it is empty, which is why this delete comes after
            // the loop.
            if (!file.delete()) {
                throw new KDBizException(String.format(ResManager.loadKDString("原文件%s无法删除。", "FileUtils_1", "fi-aef-common", new Object[0]), file.getAbsolutePath()));
            }
        }
    }

    /**
     * A null array is logged and ignored. Otherwise an existing file is overwritten. The parent
     * folder must already exist, or the open fails and the error is rethrown as a KDBizException.
     */
    public static void writeToFile(byte[] data, String fileName) {
        if (null == data) {
            logger.error("writeToFile传入的字节数组为null");
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(getFile(fileName))) {
            fos.write(data);
            fos.flush();
        } catch (Exception e) {
            // The error is logged first, so the original stack trace is kept even though a
            // business exception replaces it.
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("保存文件出错。", "FileUtils_2", "fi-aef-common", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }

    }

    /**
     * 根据模版id，传入模版json内容，转为xbrl文件
     *
     * @param json     模版数据
     * @param configId xbrl配置id
     * @return xbrl单据内容
     */
    public static byte[] json2Xbrl(String json, String configId) {
        logger.info("json2Xbrl参数[json：{}，configId：{}]", json, configId);

        byte[] xbrlBytes = null;
        try {

            // A null result from the converter is passed through as a null array. Any other result
            // is encoded as UTF-8.
            String xbrlStr = VoucherFileUtil.json2Xbrl(json, configId);
            if (null != xbrlStr) {
                xbrlBytes = xbrlStr.getBytes("UTF-8");
            }
            return xbrlBytes;
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("解析xbrl文件失败，原因为“%s”。", "FileUtils_0", "fi-aef-common", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
    }

    /**
     * 将文件流保存到临时文件缓存并返回可访问的URL
     */
    public static String saveAsUrl(InputStream in, String fileName) {
        // Uses a fixed timeout of 5000, while the byte-array overload reads its timeout from a
        // system parameter.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
    }

    /**
     * 文件字节流保存到临时文件缓存并返回URL
     */
    public static String saveAsUrl(byte[] bytes, String fileName) {
        // Reads the timeout from the system parameter archivefilesavetimeout and falls back to
        // 10000 when it is not set.
        int timeOut = SysParamConfig.getInt("archivefilesavetimeout", 10000);
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, bytes, timeOut);
    }

    /**
     * 根据URL地址从临时文件缓存下载文件，返回byte数组
     *
     * @throws IOException
     */
    public static byte[] downLoadFileFromUrl(String urlstr) throws IOException {
        // The full URL string is used as the cache key. Closing the ByteArrayOutputStream has no
        // effect, so toByteArray still returns the copied bytes afterwards.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inputStream = cache.getInputStream(urlstr);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            IOUtils.copy(inputStream, bos);
        } finally {
            closeInputStreamQuietly(inputStream);
            closeOutputStreamQuietly(bos);
        }
        return bos.toByteArray();
    }


    /**
     * 使用文件服务方式下载文件
     *
     * @param attachUrl 附件相对服务器物理路径
     */
    public static byte[] downLoadHttpsFile(String attachUrl) throws IOException {
        // attachUrl is a path inside the attachment file service, not a web address. The
        // downloaded bytes are buffered in memory.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        attachmentFileService.download(attachUrl, outStream, null);
        return outStream.toByteArray();
    }

    /**
     * 新打印模版获取pdf文件
     *
     * @return pdf byte[]
     */
    public static byte[] getNewPrintByte(String pageId, String formId, String templateId, List<Object> pkIds, String printType) {
        // 支持多pk打印（模版视模版设置可能不生效）,生成pdf
        PrintWork work = new PrintWork();
        // The same page id goes on both the work and the task, which ties the print job to the
        // caller's page.
        work.setPageId(pageId);
        work.setPrintLang(PrintContext.get().getLang());
        // The export type "1" is passed through as is, the same value used in getNewPrintUrls.
        work.setExpType("1");

        PrintTask task = new PrintTask();
        task.setFormId(formId);
        task.setPageId(pageId);
        task.setPrintType(printType);
        task.setTplId(templateId);
        task.setPkIds(pkIds);
        // One task carries all the pk ids. Depending on the template, the print service may return
        // one attachment or several.
        work.add(task);

        List<String> urls = new ArrayList(2);
        // 开始打印, 该方法返回获取pdf的url
        PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
        List<PrtAttach.AttachDetail> attachDetails = prtAttach.getAttachDetail();
        for (PrtAttach.AttachDetail attachDetail : attachDetails) {
            urls.add(attachDetail.getFilePath());
        }

        try {
            // Returns null when the print produced no attachment. Otherwise only the first
            // attachment is downloaded and any others are ignored.
            if (urls.size() <= 0) {
                return null;
            }

            // 通过url从打印服务器获取pdf
            InputStream inputStream = BosPrintServiceHelper.getFileInputStream(urls.get(0));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                IOUtils.copy(inputStream, bos);
            } finally {
                closeInputStreamQuietly(inputStream);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            // Any failure, including a failed download, is rethrown as a KDBizException that names
            // the formId and includes the stack trace text.
            String message = String.format(ResManager.loadKDString("%1$s获取新打印模板的pdf失败，原因为“%2$s”。", "ArchiveOpService_9", "fi-aef-opplugin", new Object[0]), formId, ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(message);
        }
    }

    /**
     * 新打印模版获取pdf url
     *
     * @return pdf url List
     */
    private static List<String> getNewPrintUrls(String pageId, String formId, String templateId, List<Object> pkIds, String printType) {
        // 支持多pk打印（模版视模版设置可能不生效）,生成pdf
        PrintWork work = new PrintWork();
        // Builds the same job as getNewPrintByte but stops after collecting the attachment paths,
        // leaving the download to the caller.
        work.setPageId(pageId);
        work.setPrintLang(PrintContext.get().getLang());
        work.setExpType("1");

        PrintTask task = new PrintTask();
        task.setFormId(formId);
        task.setPageId(pageId);
        task.setPrintType(printType);
        task.setTplId(templateId);
        task.setPkIds(pkIds);
        work.add(task);

        List<String> urls = new ArrayList(2);
        // 开始打印, 该方法返回获取pdf的url
        PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
        List<PrtAttach.AttachDetail> attachDetails = prtAttach.getAttachDetail();
        for (PrtAttach.AttachDetail attachDetail : attachDetails) {
            urls.add(attachDetail.getFilePath());
        }
        // The list may be empty when the print produced no attachments. Callers must check its
        // size before reading it.
        return urls;
    }

    /**
     * 新打印模版获取pdf url
     *
     * @return pdf url
     */
    private static String getNewPrintUrl(String pageId, String formId, String templateId, List<Object> pkIds, String printType) {
        // Returns the first attachment path, or null when there is none.
        List<String> urls = getNewPrintUrls(pageId, formId, templateId, pkIds, printType);
        return urls.size() == 0 ? null : urls.get(0);
    }


    /**
     * 根据返回表单对象生成单据pdf并返回byte[]
     *
     * @return pdf byte[]
     */
    public static byte[] getPrintByte(String pageId, String formId, String templateId, List<Object> pkIds, String printType, int type) {
        // type picks the branch: 0 throws because no template was found, 1 prints the old template
        // through NotePrintService, 2 goes through getNewPrintByte. Any other value returns null.
        byte[] returnBytes = null;
        try {
            // 没有查到打印模板
            if (type == 0) {
                logger.error("参数pageId:{},formId：{},pkIds：{},templateId：{} 取不到打印模板，请检查模板是否被禁用。", new Object[]{pageId, formId, pkIds, templateId});
                throw new KDBizException(String.format(ResManager.loadKDString("%s 取不到打印模板，请检查模板是否被禁用。", "FileUtils_5", "fi-fa-common", new Object[0]), templateId));
            }
            // 旧模板
            if (type == 1) {
                NotePrintService printService = new NotePrintService();
                // The old-template service takes exactly one pk, so a null list is replaced with a
                // single placeholder Object to keep pkIds.get(0) working.
                if (pkIds == null) {
                    Object placeholderPk = new Object();
                    pkIds = new ArrayList<>(1);
                    pkIds.add(placeholderPk);
                }
                logger.info("旧模板参数pageId:{},formId：{},pkIds：{},templateId：{}", new Object[]{pageId, formId, pkIds, templateId});
                // Only the first pk is printed on the old-template path, even when several are
                // passed.
                returnBytes = printService.createSinglePdf(pageId, formId, templateId, pkIds.get(0));
                logger.info("旧模板参数pageId:{},formId：{},pkIds：{},templateId：{},返回值：{}", new Object[]{pageId, formId, pkIds, templateId, returnBytes == null ? "null" : returnBytes.length});
            }
            // 新模板
            if (type == 2) {
                logger.info("新模板参数pageId:{},formId：{},pkIds：{},templateId：{},返回值：{}", new Object[]{pageId, formId, pkIds, templateId});
                returnBytes = getNewPrintByte(pageId, formId, templateId, pkIds, printType);
                logger.info("新模板参数pageId:{},formId：{},pkIds：{},templateId：{},返回值：{}", new Object[]{pageId, formId, pkIds, templateId, returnBytes == null ? "null" : returnBytes.length});
            }
            return returnBytes;
        } catch (Exception e) {
            String templateParams = String.format(ResManager.loadKDString("模板参数[formId：%1$s，pkIds：%2$s，templateId：%3$s]", "FileUtils_4", "fi-aef-common", new Object[0]), formId, pkIds, templateId);
            logger.error(templateParams + "。printerror:" + e);
            // The exception is rethrown unchanged once the template parameters have been logged,
            // so callers still see the original type.
            throw e;
        }
    }

    /**
     * 根据返回表单对象生成单据pdf并返回pdf url
     *
     * @return pdf url
     */
    public static String getPrintUrl(String pageId, String formId, String templateId, List<Object> pkIds, String printType, int type) {
        // On the old-template path the PDF bytes are saved to the temp file cache and the cache
        // URL is returned. On the new-template path the first print attachment path is returned.
        // Any other type returns null.
        String returnUrl = null;
        try {
            // 没有查到打印模板
            if (type == 0) {
                logger.error("参数pageId:{},formId：{},pkIds：{},templateId：{} 取不到打印模板，请检查模板是否被禁用。", new Object[]{pageId, formId, pkIds, templateId});
                throw new KDBizException(String.format(ResManager.loadKDString("%s 取不到打印模板，请检查模板是否被禁用。", "FileUtils_5", "fi-fa-common", new Object[0]), templateId));
            }
            // 旧模板
            if (type == 1) {
                NotePrintService printService = new NotePrintService();
                if (pkIds == null) {
                    Object placeholderPk = new Object();
                    pkIds = new ArrayList<>(1);
                    pkIds.add(placeholderPk);
                }
                logger.info("旧模板参数pageId:{},formId：{},pkIds：{},templateId：{}", new Object[]{pageId, formId, pkIds, templateId});
                byte[] returnBytes = printService.createSinglePdf(pageId, formId, templateId, pkIds.get(0));
                // The cached file name is the first pk's string form plus ".pdf". With the
                // placeholder Object, that is Object's default toString.
                returnUrl = saveAsUrl(returnBytes, pkIds.get(0) + ".pdf");
                logger.info("旧模板参数pageId:{},formId：{},pkIds：{},templateId：{},返回值：{}", new Object[]{pageId, formId, pkIds, templateId, returnUrl});
            }
            // 新模板
            if (type == 2) {
                logger.info("新模板参数pageId:{},formId：{},pkIds：{},templateId：{},返回值：{}", new Object[]{pageId, formId, pkIds, templateId});
                returnUrl = getNewPrintUrl(pageId, formId, templateId, pkIds, printType);
                logger.info("新模板参数pageId:{},formId：{},pkIds：{},templateId：{},返回值：{}", new Object[]{pageId, formId, pkIds, templateId, returnUrl});
            }
            return returnUrl;
        } catch (Exception e) {
            String templateParams = String.format(ResManager.loadKDString("模板参数[formId：%1$s，pkIds：%2$s，templateId：%3$s]", "FileUtils_4", "fi-aef-common", new Object[0]), formId, pkIds, templateId);
            logger.error(templateParams + "。printerror:" + e);
            throw e;
        }
    }

    /**
     * 根据返回表单对象生成单据pdf并返回pdf url列表
     *
     * @return pdf url List
     */
    public static List<String> getPrintUrls(String pageId, String formId, String templateId, List<Object> pkIds, String printType, int type) {
        // On the old-template path the list holds one cache URL. On the new-template path it is
        // replaced by every attachment path. Any other type returns an empty list.
        List<String> urls = new ArrayList<>(10);
        try {
            // 没有查到打印模板
            if (type == 0) {
                logger.error("参数pageId:{},formId：{},pkIds：{},templateId：{} 取不到打印模板，请检查模板是否被禁用。", new Object[]{pageId, formId, pkIds, templateId});
                throw new KDBizException(String.format(ResManager.loadKDString("%s 取不到打印模板，请检查模板是否被禁用。", "FileUtils_5", "fi-fa-common", new Object[0]), templateId));
            }
            // 旧模板
            if (type == 1) {
                NotePrintService printService = new NotePrintService();
                if (pkIds == null) {
                    Object placeholderPk = new Object();
                    pkIds = new ArrayList<>(1);
                    pkIds.add(placeholderPk);
                }
                logger.info("旧模板参数pageId:{},formId：{},pkIds：{},templateId：{}", new Object[]{pageId, formId, pkIds, templateId});
                byte[] returnBytes = printService.createSinglePdf(pageId, formId, templateId, pkIds.get(0));
                String returnUrl = saveAsUrl(returnBytes, pkIds.get(0) + ".pdf");
                urls.add(returnUrl);
                logger.info("旧模板参数pageId:{},formId：{},pkIds：{},templateId：{},返回值：{}", new Object[]{pageId, formId, pkIds, templateId, returnUrl});
            }
            // 新模板
            if (type == 2) {
                logger.info("新模板参数pageId:{},formId：{},pkIds：{},templateId：{},返回值：{}", new Object[]{pageId, formId, pkIds, templateId});
                // This replaces the local list rather than adding to it, so the caller receives
                // whatever list getNewPrintUrls built.
                urls = getNewPrintUrls(pageId, formId, templateId, pkIds, printType);
                logger.info("新模板参数pageId:{},formId：{},pkIds：{},templateId：{},返回值：{}", new Object[]{pageId, formId, pkIds, templateId, urls});
            }
            return urls;
        } catch (Exception e) {
            String templateParams = String.format(ResManager.loadKDString("模板参数[formId：%1$s，pkIds：%2$s，templateId：%3$s]", "FileUtils_4", "fi-aef-common", new Object[0]), formId, pkIds, templateId);
            logger.error(templateParams + "。printerror:" + e);
            throw e;
        }
    }

    /**
     * A null stream is ignored and errors from close are swallowed, so this is safe to call in
     * finally blocks.
     */
    public static void closeOutputStreamQuietly(OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (Exception e) {
        }

    }

    /**
     * A null stream is ignored and errors from close are swallowed, so this is safe to call in
     * finally blocks.
     */
    public static void closeInputStreamQuietly(final InputStream input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Every path in this class goes through here. It is split with commons-io into a directory
     * part and a name and then joined again. For example, "/a/b/c.xml" becomes "/a/b/" + "c.xml".
     */
    private static File getFile(String path) {
        return new File(FilenameUtils.getFullPath(path) + FilenameUtils.getName(path));
    }
}
