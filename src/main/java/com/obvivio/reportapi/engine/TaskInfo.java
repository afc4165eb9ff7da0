package com.obvivio.reportapi.engine;

/**
 * A task type together with the type of the file it runs on.
 */
public class TaskInfo
{

	private final int taskType;
	private final String fileType;

	/**
	 * @param taskType task type id
	 * @param fileType file type (extension), may be null
	 */
	public TaskInfo( int taskType, String fileType )
	{
		this.taskType = taskType;
		this.fileType = fileType;
	}

	public int getTaskType( )
	{
		return taskType;
	}

	public boolean equals( Object o )
	{
		if ( !( o instanceof TaskInfo ) )
		{
			return false;
		}
		TaskInfo other = (TaskInfo) o;
		return taskType == other.taskType
				&& ( fileType == null ? other.fileType == null : fileType
						.equalsIgnoreCase( other.fileType ) );
	}

	public int hashCode( )
	{
		return taskType * 31
				+ ( fileType == null ? 0 : fileType.toLowerCase( ).hashCode( ) );
	}
}
