package com.torlavex.festival.rest.aspect;

import com.torlavex.festival.generalservices.logging.LogSystem;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Aspect;

/**
 * This Aspect class logs the execution time of advised methods if DEBUG level logging is enabled
 */
@Aspect
public class InstrumentationAspect {

    /**
     * Instrument method to log the execution time
     * @param preceedingJoinPoint the advised method call
     * @return the result of the advised method
     * @throws java.lang.Throwable whatever the advised method throws
     */
    public Object instrument(final ProceedingJoinPoint preceedingJoinPoint) throws Throwable
    {
        // Stays 0 when debug is off at entry; if debug is switched on while the call runs, the
        // logged time is the raw clock value, not a duration.
        long startTime = 0;

        if(LogSystem.isDebugEnabled(preceedingJoinPoint.getTarget().getClass()))
        {
            startTime = System.currentTimeMillis();
        }

        Object retVal;
        try
        {
            retVal = preceedingJoinPoint.proceed();
        }
        finally
        {
            // Checked again after proceed so a call that throws is still timed, and nothing is
            // logged if debug was turned off meanwhile.
            if(LogSystem.isDebugEnabled(preceedingJoinPoint.getTarget().getClass()))
            {
                LogSystem.debug(preceedingJoinPoint.getTarget().getClass(), "Execution time for {0} : [{1}]ms"
                        , new Object[]{preceedingJoinPoint.getSignature().getName(), (System.currentTimeMillis() - startTime)});
            }
        }
        return retVal;
    }
}
