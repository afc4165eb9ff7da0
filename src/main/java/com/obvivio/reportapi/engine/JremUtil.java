package com.obvivio.reportapi.engine;

import com.obvivio.common.paramvalueparser.paramvalues.ParameterUtil;
import com.obvivio.common.util.FileType;
import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.transientstore.TransientManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the engine: repository path arithmetic, cache keys, parameter
 * lookup and task timing logs.
 * Repository paths use '/'; "/..." is absolute, "~/..." is relative to the
 * application folder, "./..." and "../..." to the folder of the current
 * file.
 */
public final class JremUtil
{

	private static Logger logger = Logger.getLogger( JremUtil.class.getName( ) );

	private static final String APP_HOME = "~"; //$NON-NLS-1$

	private JremUtil( )
	{
	}

	/**
	 * Logs a timing checkpoint of a task (level FINE).
	 */
	public static void logTimeOfTask( String message )
	{
		// The guard skips formatting the time and building the message when FINE is off, which is
		// the usual case.
		if ( logger.isLoggable( Level.FINE ) )
		{
			logger.fine( message + " Time: " + formatCurrentTime( ) //$NON-NLS-1$
					+ " Thread: " + Thread.currentThread( ).getName( ) ); //$NON-NLS-1$
		}
	}

	/**
	 * The current time, "yyyy-MM-dd HH:mm:ss.SSS".
	 */
	public static String formatCurrentTime( )
	{
		// A new SimpleDateFormat on each call, because the class is not thread-safe and task
		// threads log at the same time.
		return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" ).format( new Date( ) ); //$NON-NLS-1$
	}

	/**
	 * Name of a conversion option, unique over file types and output
	 * formats: "&lt;fileType&gt;.&lt;format&gt;.&lt;option&gt;".
	 */
	public static String getConversionOptionUniqueName( FileType fileType,
			String outputFormat, String optionName )
	{
		// The format is lower-cased, so "PDF" and "pdf" give one name. A null format leaves the
		// middle part empty: "<type>..<option>".
		return fileType + "." //$NON-NLS-1$
				+ ( outputFormat == null ? "" : outputFormat.toLowerCase( ) ) //$NON-NLS-1$
				+ "." + optionName; //$NON-NLS-1$
	}

	/**
	 * The value named name, null if absent.
	 */
	public static ReportParameterValue getParameterValueByName( String name,
			List<ReportParameterValue> values )
	{
		if ( name != null && values != null )
		{
			for ( ReportParameterValue value : values )
			{
				// Null entries are skipped. Names are compared case-sensitively, and with
				// duplicate names the first one wins.
				if ( value != null && name.equals( value.getName( ) ) )
				{
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * Cache key of a document or design: the id of a transient file, else
	 * the volume, path (or object id without a path), version and the
	 * extra part (e.g. the modification time).
	 */
	public static String constructKey( String objectId, String logicalPath,
			long version, Long extra, String volumeName )
	{
		// A transient file's path is already unique, so volume, version and extra are not added.
		if ( TransientManager.isTransientFile( logicalPath ) )
		{
			return logicalPath;
		}
		StringBuilder key = new StringBuilder( );
		if ( volumeName != null )
		{
			key.append( volumeName ).append( ':' );
		}
		// Example: volume "v1", path "/a.rptdocument", version 3, extra 1700 give
		// "v1:/a.rptdocument;3@1700". The object id is used only when there is no path.
		key.append( logicalPath != null ? logicalPath : objectId );
		key.append( ';' ).append( version );
		if ( extra != null )
		{
			key.append( '@' ).append( extra );
		}
		return key.toString( );
	}

	/**
	 * Maps a JREM data type (0 string, 1 boolean, 2 currency, 3 date-time,
	 * 4 float, 5 integer, 8 date, 9 time) to the parameter value parser type.
	 */
	public static int convertJREMDataTypeToParserDataType( int jremDataType )
	{
		// Unlisted codes, such as 0, 6 and 7, fall to string.
		switch ( jremDataType )
		{
			case 1 : // boolean
				return ParameterUtil.TYPE_BOOLEAN;
			case 2 : // currency
				return ParameterUtil.TYPE_DECIMAL;
			case 3 : // date-time
				return ParameterUtil.TYPE_DATETIME;
			case 4 : // float
				return ParameterUtil.TYPE_FLOAT;
			case 5 : // integer
				return ParameterUtil.TYPE_INTEGER;
			case 8 : // date
				return ParameterUtil.TYPE_DATE;
			case 9 : // time
				return ParameterUtil.TYPE_TIME;
			default : // string
				return ParameterUtil.TYPE_STRING;
		}
	}

	public static boolean isEmptyPath( String path )
	{
		// A path of only blanks counts as empty.
		return path == null || path.trim( ).length( ) == 0;
	}

	public static boolean isAbsolutePath( String path )
	{
		// A backslash start also counts, so paths with Windows separators are treated as absolute.
		return path != null
				&& ( path.startsWith( "/" ) || path.startsWith( "\\" ) ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * True for "~" and "~/...": relative to the application folder.
	 */
	public static boolean isAppRelativePath( String path )
	{
		// "~x" is not application relative; "~" must stand alone or be followed by a separator.
		return path != null && ( path.equals( APP_HOME ) || path.startsWith( APP_HOME + "/" ) //$NON-NLS-1$
				|| path.startsWith( APP_HOME + "\\" ) ); //$NON-NLS-1$
	}

	/**
	 * True for ".", "..", "./..." and "../...".
	 */
	public static boolean isDotRelativePath( String path )
	{
		if ( path == null )
		{
			return false;
		}
		// Separators are normalized first, so ".\\a" and "./a" agree.
		String p = path.replace( '\\', '/' );
		return p.equals( "." ) || p.equals( ".." ) || p.startsWith( "./" ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				|| p.startsWith( "../" ); //$NON-NLS-1$
	}

	/**
	 * True for a .properties resource file.
	 */
	public static boolean isPropertieFile( String fileName )
	{
		return fileName != null
				&& fileName.toLowerCase( ).endsWith( ".properties" ); //$NON-NLS-1$
	}

	/**
	 * The path with '/' separators and without empty, "." and resolvable
	 * ".." segments; ".." above the root is dropped.
	 */
	public static String getCanonicalPath( String path )
	{
		if ( path == null )
		{
			return null;
		}
		String p = path.replace( '\\', '/' );
		boolean absolute = p.startsWith( "/" ); //$NON-NLS-1$
		LinkedList<String> segments = new LinkedList<String>( );
		for ( String segment : p.split( "/" ) ) //$NON-NLS-1$
		{
			// Empty segments come from "//" or from a leading or trailing '/'.
			if ( segment.length( ) == 0 || segment.equals( "." ) ) //$NON-NLS-1$
			{
				continue;
			}
			if ( segment.equals( ".." ) ) //$NON-NLS-1$
			{
				String last = segments.isEmpty( ) ? null : segments.getLast( );
				if ( last != null && !last.equals( ".." ) ) //$NON-NLS-1$
				{
					// A leading "~" is never popped, so "~/a/../../b" gives "~/b" and not "b".
					if ( !( segments.size( ) == 1 && last.equals( APP_HOME ) ) )
					{
						segments.removeLast( );
					}
					continue;
				}
				// In an absolute path, ".." above the root is dropped: "/../a" gives "/a". In a
				// relative path, leading ".." segments are kept: "../../a" stays as is.
				if ( absolute )
				{
					continue;
				}
			}
			segments.add( segment );
		}
		StringBuilder sb = new StringBuilder( );
		for ( String segment : segments )
		{
			if ( sb.length( ) > 0 )
			{
				sb.append( '/' );
			}
			sb.append( segment );
		}
		// Example: "a\\.\\b//../c" gives "a/c". A path of only "/" gives "/".
		return absolute ? "/" + sb : sb.toString( ); //$NON-NLS-1$
	}

	/**
	 * The folder of a path ("/" for a file at the root, "" for a bare name).
	 */
	public static String getBaseFolder( String path )
	{
		if ( path == null )
		{
			return null;
		}
		String p = getCanonicalPath( path );
		// Examples: "/a/b.rpt" gives "/a", "/b.rpt" gives "/", "b.rpt" gives "".
		int index = p.lastIndexOf( '/' );
		if ( index < 0 )
		{
			return ""; //$NON-NLS-1$
		}
		return index == 0 ? "/" : p.substring( 0, index ); //$NON-NLS-1$
	}

	/**
	 * Resolves a path against a base folder: an absolute path stays, "~/x"
	 * and relative paths are put under the base (unchanged when there is no
	 * base).
	 */
	public static String resolvePath( String base, String path )
	{
		if ( path == null )
		{
			// With no path the result is the canonical base, which may be null.
			return getCanonicalPath( base );
		}
		if ( isAbsolutePath( path ) || isEmptyPath( base ) )
		{
			return getCanonicalPath( path );
		}
		if ( isAppRelativePath( path ) )
		{
			// Only "~" is cut, leaving "/x". The double slash after base + "/" is collapsed by
			// getCanonicalPath. Example: base "/apps/s", path "~/r.rptdesign" give
			// "/apps/s/r.rptdesign".
			path = path.substring( APP_HOME.length( ) );
		}
		return getCanonicalPath( base + "/" + path ); //$NON-NLS-1$
	}

	/**
	 * Resolves a path against a base folder, then an application relative
	 * result (or path) against the application home folder.
	 */
	public static String resolvePath( String home, String base, String path )
	{
		// An application relative path skips the base, so it resolves against home and not the
		// working folder. Example: home "/apps/s", base "~/rep", path "../lib/a" give "~/lib/a",
		// then "/apps/s/lib/a". With an empty home the result stays "~/...".
		String resolved = isAppRelativePath( path ) ? path : resolvePath( base,
				path );
		if ( isAppRelativePath( resolved ) )
		{
			return resolvePath( home, resolved );
		}
		return resolved;
	}

	/**
	 * The application folder of a file given the volume's application
	 * folder: that folder if the file is application relative or inside it,
	 * else null.
	 */
	public static String getAppPath( String reportFilePath,
			String volumeAppPath )
	{
		if ( isEmptyPath( volumeAppPath ) )
		{
			return null;
		}
		String appPath = getCanonicalPath( volumeAppPath );
		// A null or application relative file always belongs to the volume's application folder.
		if ( reportFilePath == null || isAppRelativePath( reportFilePath ) )
		{
			return appPath;
		}
		String filePath = getCanonicalPath( reportFilePath );
		// "/" holds every file. The trailing "/" in the prefix keeps "/apps/s2/x" from counting as
		// inside "/apps/s".
		if ( appPath.equals( "/" ) || filePath.equals( appPath ) //$NON-NLS-1$
				|| filePath.startsWith( appPath + "/" ) ) //$NON-NLS-1$
		{
			return appPath;
		}
		return null;
	}

	/**
	 * The application folder of the session: the request's, else the
	 * volume's if the working folder is inside it.
	 */
	public static String getAppPath( IVolumeManager volumeManager,
			ISessionInfo sessionInfo, String workingFolder )
	{
		// sessionInfo must not be null here, unlike in getWorkingFolder.
		String appPath = sessionInfo.getAppPath( );
		if ( !isEmptyPath( appPath ) )
		{
			return appPath;
		}
		return getAppPath( workingFolder, volumeManager
				.getVolumeAppPath( sessionInfo ) );
	}

	/**
	 * The session's working folder, null without a session.
	 */
	public static String getWorkingFolder( ISessionInfo sessionInfo )
	{
		return sessionInfo == null ? null : sessionInfo.getWorkingFolder( );
	}
}
