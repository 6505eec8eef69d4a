package com.ibm.apl2;

import java.awt.Graphics;
import java.awt.print.PageFormat;

/** Printable object that prints by executing an APL2 function.
    */

public class Apl2print implements java.awt.print.Printable {

    public Apl2print(Apl2interp master, String function) {
        System.out.println("Apl2print constructor starting");
    	Master = master;
    	Function = function;
        System.out.println("Apl2print constructor ending");
    }

    /** Callback to print a page of APL2 output.
     *  @param g java.awt.Graphics device.
     *  @param pageFormat PageFormat
     *  @param pageNum The current page number printed.
     *  @return the integer result of the APL2 function, or NO_SUCH_PAGE if it failed
    */
    public int print(java.awt.Graphics g, java.awt.print.PageFormat pageFormat, int pageNum)
    throws java.awt.print.PrinterException {
        try {
              System.out.println("Apl2print print method starting");
              // The page number, Graphics and PageFormat are stored in package-visible fields
              // before Execute so the APL2 function can read them while it draws this page.
              page=pageNum;
              graphics=g;
              pageformat=pageFormat;
                System.out.println("Apl2print print method calling Execute");
              Apl2object result=Master.Execute(Function);
                System.out.println("Apl2print print method calling intValue");
              // The APL2 result becomes the Printable return code, so it should be PAGE_EXISTS (0)
              // or NO_SUCH_PAGE (1).
              int intResult;
              try {
                intResult=result.intValue();
              } finally {
                System.out.println("Apl2print print method calling Free");
                // Free is called after intValue has copied the result out, or has failed.
                result.Free();
              }
                System.out.println("Apl2print print method ending");
              return intResult;
            } catch (Apl2exception APLexcept) {
              System.out.println("Apl2exception: "+APLexcept);
              if (APLexcept.Stack!=null) {
                System.out.println("APL2 stack: ");
                for(int i=0; i<APLexcept.Stack.length; i++) {
                  System.out.println(APLexcept.Stack[i]);
                }
              }
              // Returning NO_SUCH_PAGE ends the print job quietly on an APL2 failure
              // instead of throwing PrinterException.
              return NO_SUCH_PAGE;
            }
    }

    /** the graphics object of the page being printed */
    Graphics graphics;
    /** the PageFormat of the page being printed */
    PageFormat pageformat;
    /** the page number being printed */
    int page;
    /**
     * This object runs APL2 code instead of printing via the calling application
     */
    private Apl2interp Master;
    private String Function;
}
