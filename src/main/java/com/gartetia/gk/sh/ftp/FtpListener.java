/*
 * Starts a daemon Timer when the web application starts and runs FileUpAndDownloadFtp at once and
 * then at a fixed delay. The timer is cancelled when the application stops.
 */
package com.gartetia.gk.sh.ftp;

import com.gartetia.gk.sh.config.FTPConfiger;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.util.FileTools;

import java.io.File;
import java.util.Date;
import java.util.Timer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class FtpListener implements ServletContextListener {
	/**
	 * The task is scheduled only when this file exists.
	 */
	public static final String CONFIG_FILE_PATH = System.getProperty("user.dir") + File.separator + "applications/ftp_config.prop";
    private Timer timer = null;
    public void contextInitialized(ServletContextEvent event) {
        timer = new Timer(true);//生成一个Timer实例（此时timer为一个守护线程）
        event.getServletContext().log(new Date() + "Timer start up!");
        try {
			// The period is minutes times 60000 milliseconds, so 5 gives 300000, and Timer rejects
			// a period of zero or less.
			if (FileTools.isExist(CONFIG_FILE_PATH)) {
				//对于后续的执行，只有在前次执行完成后，才能执行
				timer.schedule(new FileUpAndDownloadFtp(), 0, FTPConfiger.getFtpTimeout() * 1000 * 60);//每间隔配置的分钟数执行一次FileUpAndDownloadFtp.

			}
		}catch (BusinessException e) {
			e.printStackTrace();
		}
        event.getServletContext().log(new Date() + "Schedule loaded!");
    }
    public void contextDestroyed(ServletContextEvent event) {
        timer.cancel();//停止定时器，servlet关闭时任务也停止
        event.getServletContext().log(new Date() + "Timer destroyed!"); 
    }
}
