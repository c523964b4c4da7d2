/*
 * Picks a download URL for one file from several candidate hosts, then streams that file into a
 * local directory while reporting progress. The constructor wraps optional credentials in an
 * Authenticator and probes the hosts in list order, and download reuses the chosen URL, the stored
 * proxy and that authenticator. The authenticator is installed through Authenticator.setDefault,
 * which applies to the whole process, before probing and before each download. Outcomes come back
 * as ReturnCode values.
 */
package fr.ac6.mcu.ide.utils.downloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class Downloader {
	
	/**
	 * Chosen by the probe; it falls back to the first host's URL even if that host failed the
	 * probe.
	 */
	private String		url;
	
	public enum ReturnCode {
		SUCCESS, 
		ERROR__DOWNLOAD_ISSUE, 
		DOWNLOAD_INPUT_BAD_URL, 
		DOWNLOAD_REMOTE_HOST_ACCESS_ISSUE,
		ERROR__ENDUSER_INTERRUPTED,
		ERROR__FILESYSTEM_ACCESS_ISSUE;
	}
	
	private Proxy 				proxy 			= null;
	
	private Authenticator 		authenticator 	= null;
	
	
	public Downloader(String fileName, List<String> listHosts, Proxy proxy, PasswordAuthentication passwordAuthentication) {
		// Built first so that evalUrl can install it before it probes the hosts.
		this.authenticator=createAuthenticator(passwordAuthentication);
		
		// Evaluate the good URL in the list of hosts
		this.url = evalUrl(fileName, listHosts, proxy, authenticator);
		
		// Stored only after probing; evalUrl takes the proxy as a parameter instead of reading
		// this field.
		this.proxy = proxy;
	}

	/**
	 * Returns null without credentials, and then the current default Authenticator is left as it
	 * is.
	 */
	private Authenticator createAuthenticator(PasswordAuthentication passwordAuthentication) {
		if ( passwordAuthentication != null ) {
			return new Authenticator() {
				@Override
				public PasswordAuthentication getPasswordAuthentication() {
					return passwordAuthentication;
				}
			};
		} else {
			return null;
		}
	}

	private String evalUrl(String fileName, List<String> listHosts, Proxy proxy, Authenticator authenticator) {
		String workingUrl = null;
		
		// Built with a slash between host and file name, like the candidates in the loop.
		String firstUrl = listHosts.get(0) + (listHosts.get(0).endsWith("/") ? "" : "/") + fileName;
				
		// Set the default Authenticator
		if (authenticator != null) {
			Authenticator.setDefault(authenticator);
		}
		
		// Check the URLs
		for(String host : listHosts) {
			String fileUrl;
			if(!host.endsWith("/")) {
				host = host + "/";
			}
			fileUrl = host + fileName;
			
			// Kept only if the probe below leaves it non-null; the finally block then returns it.
			workingUrl = fileUrl;
			
			try {			            
				URL url = new URL(fileUrl);
				URLConnection urlConn = null;
				if (proxy == null) {
			        urlConn = url.openConnection();
				} else {
					urlConn = url.openConnection(proxy);
				}
				
				if(urlConn !=null) {
					int fileSize = urlConn.getContentLength();
					
					// -1 means the response declared no Content-Length, so this host is rejected
					// and the next one is tried.
					if(fileSize == -1) {
						workingUrl = null;
						urlConn.getInputStream().close();
					}
					else {
			            urlConn.getInputStream().close();
					}
				}
			} catch (MalformedURLException e) {
				workingUrl = null;

			} catch (IOException e) {
				workingUrl = null;

			} finally {
				if(workingUrl != null) {
					return workingUrl;
				}
			}
		}
		// No host passed the probe, so the first host's URL is returned; download reports any
		// failure.
		return firstUrl;
	}

	public ReturnCode download(String destDir, IDownloadTaskMonitorAdapter monitor) {
		return download(url, destDir, monitor);
	}
	
	public ReturnCode download(String url, String destDir, IDownloadTaskMonitorAdapter monitor) {
		if( url == null ) {
			return ReturnCode.DOWNLOAD_INPUT_BAD_URL;
		}
		URL _url = null;
		try {
			_url = new URL(url);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return ReturnCode.DOWNLOAD_INPUT_BAD_URL;
		}
				
		// If mkdirs fails, opening the output file throws and the call returns
		// DOWNLOAD_REMOTE_HOST_ACCESS_ISSUE.
		File destFile = new File(destDir);
		
		if(!destFile.exists()) {
			destFile.mkdirs();
		}
		
		File localFile = new File(destDir, Downloader.getFileName(_url));
		// An existing file is never overwritten, and the call returns before any network access.
		if(localFile.isFile() && localFile.exists()) {
			return ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE;
		}
		
		// Set the default Authenticator
		if (authenticator != null) {
			Authenticator.setDefault(authenticator);
		}
		
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		// Stays false on cancel or error, so a partial file is deleted once closed
		boolean complete = false;

		try {
			URLConnection urlConn = null;
			if (proxy == null) {
		        urlConn = _url.openConnection();
			} else {
				urlConn = _url.openConnection(proxy);
			}

			int fileSize = urlConn.getContentLength();
			int BUFFER_SIZE = 4096;

			bis = new BufferedInputStream(urlConn.getInputStream());
			fos = new FileOutputStream(localFile);
			
			byte[] buffer = new byte[BUFFER_SIZE];
			
			int len;
			int byteCount = 0;
			
			if (monitor != null) {
				monitor.startTask(fileSize);
			}
			// Report progress after each chunk and stop as soon as the user cancels
			while((len = bis.read(buffer, 0, BUFFER_SIZE)) > 0) {
				fos.write(buffer, 0, len);
				
				byteCount +=  len;
				
				if (monitor != null) {
					monitor.worked(byteCount, fileSize);
					
					if (monitor.isCanceled()) {
						break;
					}
				}
			}
			
			// True when there is no monitor, or when the monitor reports no cancel after the loop.
			complete = monitor == null || !monitor.isCanceled();
			if (monitor != null) {
				monitor.endTask(complete);
			}
		} catch (IOException e) {
			if (monitor != null) {
				monitor.endTask(false);
			}
				
			return ReturnCode.DOWNLOAD_REMOTE_HOST_ACCESS_ISSUE;
		} finally {
			// Nested so that fos is still closed when closing bis throws.
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (!complete) {
						localFile.delete();
					}
				}
			}
		}

		if (monitor != null) {
			if (monitor.isCanceled()) {
				return ReturnCode.ERROR__ENDUSER_INTERRUPTED;
			}
			else {
				return ReturnCode.SUCCESS;
			}
		}
		else {
			return ReturnCode.SUCCESS;
		}
	}
	
 	/**
 	 * For example, the path "/pub/a.zip" gives "a.zip"; a path with no slash is returned
 	 * unchanged.
 	 */
 	private static String getFileName(URL url) {
		String path = url.getPath();
		if(path.contains("/")) {
			return path.substring(path.lastIndexOf('/')+1);
		}
		else {
			return path;
		}
	}
}
