package com.obdanex.util;

import com.yahoo.platform.yui.compressor.CssCompressor;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Wraps the YUI compressors. A failure while compressing returns the input unchanged.
 */
public final class JavaScriptCompress
{
    /**
     * Static synchronized methods share the class lock, so JS and CSS compression never run at the
     * same time.
     */
    public synchronized static String JSCompress(final String code)
    {
    	String compressedCode = "";
    	StringReader codeIn = null;
        StringWriter codeOut = null;
        
        try
        {        
            int linebreakpos = 200; // This is the column in which line breaks will be added. Set -1 to avoid any line breaks.
            codeIn = new StringReader(code);
            codeOut = new StringWriter();
    	    JavaScriptCompressor compressor = new JavaScriptCompressor(codeIn, new ErrorReporter()
    	    {
    		 
    		 public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {/* Ignore warning */}
    		 
    		 public void error(String message, String sourceName, int line, String lineSource, int lineOffset){/* Ignore error */}
    		 
    		 // Returning an EvaluatorException lets a parse failure surface as that exception,
    		 // which the catch below turns into the uncompressed fallback.
    		 public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset)
    		 {
    			 error(message, sourceName, line, lineSource, lineOffset);
    			 return new EvaluatorException(message);
    	    	 
    		 }
            });
            
            boolean  obfuscate = true;
            boolean  preserveAllSemiColons = true;
            boolean  disableOptimizations = false; // This is the micro optimization flag. It will shorten expressions :P
            boolean  verbose = true;
        		
    	    // In this signature verbose comes before preserveAllSemiColons, so keep the arguments
    	    // in this order.
    	    compressor.compress(codeOut, linebreakpos, obfuscate, verbose, preserveAllSemiColons, disableOptimizations);
    	    compressedCode = codeOut.toString();  
        }
        catch(EvaluatorException ex)
        {
        	// Fall back to the uncompressed code
        	compressedCode = code;
        }
        catch(IOException ex)
        {
        	compressedCode = code;
        }
	    catch (Exception ex)
	    {
	    	compressedCode = code;
	    }    	
        finally 
        {
        	codeIn.close();
        	try 
        	{
				codeOut.close();
			}
        	catch (IOException ex)
        	{
				ex.printStackTrace();
			}
		}
	    
	    return compressedCode;
    }
    
    
    /**
     * This method compresses the given css code.
     * @param code
     * @throws IOException 
     * @throws EvaluatorException 
     */
    public synchronized static String CSSCompress(final String code) throws EvaluatorException, IOException, Exception
    {   
        String compressedCode = "";
        StringReader codeIn = null;
        StringWriter codeOut = null;
        
        try
        {        
            int linebreakpos = 200; // This is the column in which line breaks will be added. Set -1 to avoid any line breaks.
            
            codeOut = new StringWriter();
            codeIn = new StringReader(code);
            CssCompressor compressor = new CssCompressor(codeIn);
            
            // Closing the reader this early relies on CssCompressor reading all input in its
            // constructor.
            codeIn.close();
            
            compressor.compress(codeOut, linebreakpos);
            // Closing a StringWriter has no effect, so toString still returns the output.
            codeOut.close();
            compressedCode = codeOut.toString();
        }
        catch(EvaluatorException ex)
        {
        	// Fall back to the uncompressed code
        	compressedCode = code;
        }
        catch(IOException ex)
        {
        	compressedCode = code;
        }
	    catch (Exception ex)
	    {
	    	compressedCode = code;
	    }
        finally 
        {
        	codeIn.close();
        	try 
        	{
				codeOut.close();
			}
        	catch (IOException ex)
        	{
				ex.printStackTrace();
			}
		}
		
        
        return compressedCode;
        
    }
    
    
}
