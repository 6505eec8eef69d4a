package com.ibm.apl2;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * An Apl2print instance calls an APL2 function to print a page.
 *
 * The graphics, page format and page index of the current print call are
 * kept in the fields of this instance while the APL2 function runs.
 *
 * If an Apl2exception is thrown while running the APL2 function it is
 * reported on standard output and not propagated as a PrinterException.
 *
 */
public class Apl2print implements Printable {
    Graphics graphics;
    PageFormat pageformat;
    int page;

    private Apl2interp Master;
    private String Function;

    /**
     * The constructor for Apl2print.
     *
     * param myMaster An APL2 interpreter instance to print with.
     * param myFunction The APL2 expression that is executed for each page.
     *
     */
    public Apl2print(Apl2interp myMaster, String myFunction) {
        Master = myMaster;
        Function = myFunction;
        }

    /**
     * This implements the print method by executing the APL2 function
     * and converting its result to an integer.
     * The integer is returned as the PAGE_EXISTS or NO_SUCH_PAGE value.
     * If an Apl2exception is thrown while calling the APL2 function
     * a value of NO_SUCH_PAGE will be returned.
     */
    public int print(Graphics myGraphics, PageFormat myPageFormat,
                     int myPageIndex) throws PrinterException {
        try {
            // The page index, graphics and format are stored before Execute, so the APL2 function
            // can read them during the call.
            page = myPageIndex;
            graphics = myGraphics;
            pageformat = myPageFormat;
            Apl2object result = Master.Execute(Function);
            // The APL2 result is expected to be PAGE_EXISTS or NO_SUCH_PAGE; it is returned as
            // given.
            int intResult;
            try {
                intResult = result.intValue();
                } finally {
                // The result object is freed also when the conversion fails.
                result.Free();
                }

            return intResult;
            } catch (Apl2exception e) {
            System.out.println("Apl2exception: " + e);
            if (e.Stack != null) {
                System.out.println("APL2 stack: ");
                for (int i = 0; i < e.Stack.length; i++) {
                    System.out.println(e.Stack[i]);
                    }
                }
            // Any interpreter failure ends printing for this page instead of raising a
            // PrinterException.
            return NO_SUCH_PAGE;
            }
        }
    }
