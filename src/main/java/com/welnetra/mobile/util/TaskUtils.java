/*
 * Runs ITask callbacks on background threads or on the Android main thread, either right away or
 * after a delay using java.util.Timer. Background work is routed by group name. Each ordinary
 * group gets one long-lived BackgroundThread, kept in `threads`, that runs its tasks one at a time
 * in the order they were submitted. The single-shot group instead gets a new Thread for every
 * task. An optional completion task is then posted to the main thread through a Handler that is
 * created on first use. The delayed variants wrap the call in MyTimerTask, which calls back into
 * these same methods when the timer fires.
 */
package com.welnetra.mobile.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TaskUtils 
{
	/**
	 * Created lazily under the class lock in runTaskInMainThread and then reused for every
	 * main-thread post.
	 */
	private static MyHandler mHandler;
	
	
	public interface ITask {
		void run();
	} 

	
	/**
	 * Maps a group name to its worker. Entries are only added, and each worker loops forever, so a
	 * group's thread lives for the rest of the process.
	 */
	static Map<String, BackgroundThread> threads = new HashMap<String, BackgroundThread>();
	
	
	/**
	 * Matched by identity, not by equals, when choosing the per-task thread path. The boolean
	 * overloads pass this exact constant.
	 */
	private static String SingleShotGroupName = "_singleShotGroup_";
	private static String SharedGroupName = "_sharedGroup_";
	
	/**
	 * Rises by one on each submission and falls by one when a task starts running. For example,
	 * three submissions to "images" followed by one task starting leaves 2.
	 */
	private static HashMap<String, Integer> backgroundTaskCount = new HashMap<String, Integer>();
	
	private static synchronized void addBackgroundTaskReport(String groupName)
	{
	    Integer count = backgroundTaskCount.get(groupName);
	    
	    Integer newCount;
	    
	    if (count == null)
	    {
	        newCount = new Integer(1);
	    }
	    
	    else
	    {
	        newCount = new Integer(count.intValue() + 1);
	    }
	    
	    backgroundTaskCount.put(groupName, newCount);
	}
	
	/**
	 * A group with no entry is stored as 0, not -1.
	 */
	private static synchronized void runBackgroundTaskReport(String groupName)
	{
		Integer count = backgroundTaskCount.get(groupName);
	    
	    Integer newCount;
	    
	    if (count == null)
	    {
	        newCount = new Integer(0);
	    }
	    
	    else
	    {
	        newCount = new Integer(count.intValue() - 1);
	    }
	    
	    backgroundTaskCount.put(groupName, newCount);
	}
	
	
	/**
	 * The delayed overloads return the Timer, so the caller can cancel the task before it fires.
	 */
	public static Timer runTaskInBackground(final ITask task, long length)
	{
		return runTaskInBackground(task, length, null);
	}
	
	
	public static Timer runTaskInBackground(final ITask task, long length, boolean singleShot)
	{
		return runTaskInBackground(task, length, ( singleShot == true ) ? SingleShotGroupName : null);
	}
	
	
	public static Timer runTaskInBackground(final ITask task, long length, String groupName)
	{
		return runTaskInBackground(task, null, length, groupName);
	}
	
	
	public static Timer runTaskInBackground(final ITask task, final ITask completeTask, long length)
	{
		return runTaskInBackground(task, completeTask, length, null);
	}
	
	
	public static Timer runTaskInBackground(final ITask task, final ITask completeTask, long length, boolean singleShot)
	{
		return runTaskInBackground(task, completeTask, length, ( singleShot == true ) ? SingleShotGroupName : null);
	}		
	
	
	/**
	 * After `length` ms the Timer thread runs MyTimerTask, which submits the task to the group and
	 * then cancels this one-shot timer.
	 */
	public static Timer runTaskInBackground(final ITask task, final ITask completeTask, long length, String groupName)
	{
		Timer timer = new Timer();
		    	
    	MyTimerTask timerTask = new MyTimerTask(task, completeTask, true, groupName);
    	timerTask.timer = timer;
    	timer.schedule(timerTask , length);
    	        	
    	return timer;
	}
	
	
	/**
	 * The undelayed overloads return nothing, because the task is queued at once.
	 */
	public static void runTaskInBackground(final ITask task)
	{
		runTaskInBackground(task, null, null);
	}
	
	
	public static void runTaskInBackground(final ITask task, boolean singleShot)
	{
		runTaskInBackground(task, null, ( singleShot == true ) ? SingleShotGroupName : null);
	}
	
	
	public static void runTaskInBackground(final ITask task, String groupName)
	{
		runTaskInBackground(task, null, groupName);
	}
	
	
	public static void runTaskInBackground(final ITask task, final ITask completeTask)
	{
		runTaskInBackground(task, completeTask, null);
	}
	
	
	public static void runTaskInBackground(final ITask task, final ITask completeTask, boolean singleShot)
	{
		runTaskInBackground(task, completeTask, ( singleShot == true ) ? SingleShotGroupName : null);
	}
	
	
	public static void runTaskInBackground(final ITask task, final ITask completeTask, String groupName)
	{
		// A null or empty group falls back to the shared group, so all ungrouped tasks run one
		// after another on a single thread.
		if (groupName == null || groupName.length() <= 0)
		{
			groupName = SharedGroupName;
		}

		addBackgroundTaskReport(groupName);
		
		
		// Grouped tasks share one worker thread per group; single-shot tasks get their own thread
		if (groupName != SingleShotGroupName)		
		{
			// The class lock stops two callers from each creating a worker for the same new group.
			synchronized(TaskUtils.class) 
			{
				BackgroundThread thread = threads.get(groupName);
								
				if (thread == null)
				{
					thread = new BackgroundThread(groupName);
					threads.put(groupName, thread);
					
					thread.start();
				}
				
				thread.addTask(task, completeTask);
			}
		}
		
		else
		{
			// `groupName` is reassigned above, so the anonymous thread needs this final copy to
			// capture it.
			final String groupToUse = groupName;
			
			Thread thread = new Thread() 
			{
			    @Override
			    public void run() {
					try 
					{
							
						// If `task` throws, the error is printed and `completeTask` still runs.
						runBackgroundTaskReport(groupToUse);					
					
						try
						{
							task.run();
						}
						catch (Throwable error)
						{
							System.out.println(error.toString());
						}
						
						if (completeTask != null)
						{
							runTaskInMainThread(completeTask);						
						}									
					}
					
					catch (Throwable error)
					{}
				}
			};
			
			thread.start();
		}
	}
	
	
	/**
	 * Can be called from any thread. The task travels as the message object with what = 1, and
	 * MyHandler casts it back and runs it on the main looper.
	 */
	public static void runTaskInMainThread(final ITask task) 
	{		
		synchronized ( TaskUtils.class ) 
		{
			if(mHandler == null)
	        {
	            mHandler = new MyHandler();           
	        }
			
	        Message msg = mHandler.obtainMessage(1, task); 
	        msg.sendToTarget();						
		}
	}
	
	
	public static Timer runTaskInMainThread(final ITask task, long firstTime)
	{
		return runTaskInMainThread(task, firstTime, 0);
	}
	
	
	/**
	 * When `period` > 0 the timer keeps firing and posts the task to the main thread on each tick.
	 * Its `timer` field stays null, so only the caller's cancel on the returned Timer stops it.
	 */
	public static Timer runTaskInMainThread(final ITask task, long firstTime, long period)
	{		
		Timer timer = new Timer();
		    
		if (period > 0)
    	{ 
			timer.schedule(new MyTimerTask(task,  null, false, null) , firstTime, period);
    	}
    	
		else
    	{ 
			MyTimerTask timerTask = new MyTimerTask(task,  null, false, null);
			timerTask.timer = timer;
			timer.schedule(timerTask , firstTime);
    	}
    	    	        	
    	return timer;
	}
	
	
	private static class MyTimerTask extends TimerTask
	{		
		private ITask task;
		private ITask completedTask;
		private boolean background;
		private String group;
		/**
		 * Set only for one-shot scheduling, so that run() cancels the timer after its single
		 * firing.
		 */
		private Timer timer;
	
		
		MyTimerTask(final ITask task, final ITask completedTask, boolean background, String group)
		{
			this.task = task;
			this.completedTask = completedTask;
			this.background = background;
			this.group = group;
		}
		
		@Override
		public void run() 
		{
			try 
			{
				if ( background == true )
				{	
					TaskUtils.runTaskInBackground(task, completedTask, group);
				}
				
				else
				{
					TaskUtils.runTaskInMainThread(task);
				}
			}
			catch ( Throwable e ) {}
			
			// A one-shot timer has nothing left to run, so its thread is released
			if ( timer != null )
			{
				timer.cancel();
			}
		}
	}
	
	/**
	 * Bound to the main Looper whatever thread constructs it. Failures are printed so that one bad
	 * task does not break the main loop.
	 */
	private static class MyHandler extends Handler 
	{
	    public MyHandler() 
	    {
	        super(Looper.getMainLooper());
	    }
	    
	    @Override
	    public void handleMessage(Message message) 
	    {
	    	try
			{
		        ITask task = (ITask)message.obj;
		        
		        task.run();
	    	}
	    	catch ( Throwable error ) 
	    	{
	    		System.out.println(error.toString());
	    	}
	    }
	}	
	
	static class BackgroundThread extends Thread
	{
		String groupName = "unknown";
		private ArrayList<BackgroundTask> backgroundTasks = new ArrayList<BackgroundTask>();
		
		BackgroundThread(String groupName)
		{
			this.groupName = groupName;
		}		
		
		public void addTask(ITask task, ITask completeTask)
		{
			synchronized(backgroundTasks) 
			{
				backgroundTasks.add(new BackgroundTask(task, completeTask));
			}
		}
				
		/**
		 * Takes the head of the queue under the lock and runs it outside the lock, so addTask is
		 * not blocked during a long task. The 5 ms sleep after every pass limits a group to about
		 * 200 tasks per second, and it also keeps an idle worker from spinning.
		 */
		public void run()
		{
			BackgroundTask backgroundTask = null;
			
			// Polls the queue forever, running one task at a time
			while(true)
			{	
				try 
				{
					backgroundTask = null;
					
					synchronized(backgroundTasks) 
					{
						if (backgroundTasks.size() > 0)
						{
							backgroundTask = backgroundTasks.get(0);
							// Removing index 0 gives first-in, first-out order.
							backgroundTasks.remove(0);
						}
					}
					
						

					if (backgroundTask != null)
					{
						runBackgroundTaskReport(groupName);
						
						try
						{
							backgroundTask.task.run();
						}
						catch (Throwable error)
						{
							System.out.println(error.toString());
						}
						
						if (backgroundTask.completeTask != null)
						{
							runTaskInMainThread(backgroundTask.completeTask);
						}
					}
	
					int ms = 5;
					
					Thread.sleep(ms);
				}
				catch (Throwable error)
				{
				}
			}
		}
	}
	
	/**
	 * Pairs a queued task with its optional completion task.
	 */
	static class BackgroundTask
	{
		public ITask task;
		public ITask completeTask;
		
		public BackgroundTask(ITask task, ITask completeTask)
		{
			this.task = task;
			this.completeTask = completeTask;
		}
	}
}
