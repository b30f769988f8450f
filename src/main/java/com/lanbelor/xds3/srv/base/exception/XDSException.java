/*
 * Checked exception that carries an error code and a code context text. The context is either
 * given or, when left null, taken from the exception message the first time it is requested.
 */
package com.lanbelor.xds3.srv.base.exception;

public class XDSException extends Exception
{
  private String codeContext = null;
  private String errorCode = "";
  private String version = "";

public XDSException(String codeContext,String errorCode)
  {
    super(codeContext);
    this.errorCode = errorCode;
    this.codeContext = codeContext;
  }

  /**
   * Only the cause goes to the superclass, so getMessage yields the cause's text rather than the
   * context.
   */
  public XDSException(String codeContext, Throwable ex, String errorCode)
  {
    super(ex);
    this.errorCode = errorCode;
    this.codeContext = codeContext;
  }

  public XDSException(Throwable ex, String errorCode)
  {
    super(ex);
    this.errorCode = errorCode;
  }

  public XDSException(Throwable ex)
  {
    super(ex);
  }
  
  public String getCodeContext(String hw)
  {
    if (codeContext == null)
    {
      codeContext = super.getMessage();
    }
    // Example: context "disk full" and hw "A" give "(5.0.37-1-A) disk full"; the null fallback is
    // stored, so later calls reuse it.
    return "(5.0.37-1-"+hw+") " + codeContext;
  }

  public void setCodeContext(String codeContext)
  {
    this.codeContext = codeContext;
  }

  public String getErrorCode()
  {
    return errorCode;
  }


  public void setErrorCode(String errorCode)
  {
    this.errorCode = errorCode;
  }
  
  
}
