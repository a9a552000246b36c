package dorriria.api.log;

/**
 * Sub-loggers and provisional headings keep a heading out of the log until a line follows it.
 */
public interface ILogger {

    void log( String msg );

    void log( Throwable t );

    /**
     * @return a logger whose heading is written before its first line
     */
    ILogger newSubLogger( String heading );

    /**
     * Writes a pending heading now.
     */
    void prime();

    /**
     * The heading is written before the next line, and never if nothing follows; null clears it.
     */
    void setProvisionalHeading( String heading );
}
