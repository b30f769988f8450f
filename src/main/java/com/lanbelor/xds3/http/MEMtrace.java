/*
 * Reports JVM memory and garbage-collector figures, either as debug log lines (printMemory) or as
 * an HTML string (toHTML), which main prints to standard output. Each call reads the platform
 * MXBeans from ManagementFactory afresh, and no state is kept between calls. Exceptions are logged
 * instead of thrown.
 */
package com.lanbelor.xds3.http;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.List;

public class MEMtrace {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	
	public static void printMemory() {
		try {
			Runtime run = Runtime.getRuntime();
			// Used memory is the committed heap minus its free part. Dividing by 1024 twice in
			// integer arithmetic truncates to whole megabytes, e.g. 5,767,168 bytes gives 5 MB.
			long used  = run.totalMemory() - run.freeMemory();
			int u = (int) ((used / 1024)/1024);
			sysLog.debug("MEM:" + u+" MB");
			sysLog.debug("MEM-Heap:" + ManagementFactory.getMemoryMXBean().getHeapMemoryUsage());
			sysLog.debug("MEM-NonHeap:" + ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage());
			
			List<MemoryPoolMXBean> beans = ManagementFactory.getMemoryPoolMXBeans();
			for (MemoryPoolMXBean bean : beans) {
				sysLog.debug("MEM-Name:" + bean.getName() + " Usage:" + bean.getUsage());			
			}
			List<GarbageCollectorMXBean> gc_beans = ManagementFactory.getGarbageCollectorMXBeans();
			for (GarbageCollectorMXBean bean : gc_beans) {
				sysLog.debug("MEM-Name:" + bean.getName() + " CollectionCount:" + bean.getCollectionCount()+ " CollectionTime:" + bean.getCollectionTime());							
			}

		} catch (Exception ge) {
			sysLog.error(ge);
		}
	}
	
    public static void main(String[] args) {
        try {
			String s = toHTML();
			System.out.println(s);
		} catch (Exception e) {
			sysLog.error(e);
		}
	}
    
    public static String toHTML() {
        try {
    		StringBuffer sb = new StringBuffer("<table>");   
			System.out.println(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().toString());
			// Appending a cell break after each closing parenthesis of the MemoryUsage text puts
			// each parenthesised value into its own table cell.
			sb.append("<tr><td>Heap:</td><td>" + ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().toString().replaceAll("\\)", ")</td><td>")+"</td></tr>" );
			sb.append("<tr><td>NonHeap:</td><td>" + ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().toString().replaceAll("\\)", ")</td><td>")+"</td></tr>" );
			List<MemoryPoolMXBean> beans = ManagementFactory.getMemoryPoolMXBeans();
			for (MemoryPoolMXBean bean : beans) {
				sb.append("<tr><td>" + bean.getName() + "</td><td>" + bean.getUsage().toString().replaceAll("\\)", ")</td><td>") + "</td></tr>");	
				
			}	
			sb.append("</table>");   
			// Collector counts and times go into a second, separate table.
			sb.append("<table>");   
			List<GarbageCollectorMXBean> gc_beans = ManagementFactory.getGarbageCollectorMXBeans();
			for (GarbageCollectorMXBean bean : gc_beans) {
				sb.append("<tr><td>" + bean.getName() + "</td><td>CollectionCount = " + bean.getCollectionCount()+ " CollectionTime = " + bean.getCollectionTime() +"</td></tr>");							
			}
			sb.append("</table>");   
		
			return sb.toString();
        } catch (Exception ge) {
            sysLog.error(ge);
            // On failure the exception message is returned in place of HTML, and it can be null.
            return ge.getMessage();
        }
	}

}
