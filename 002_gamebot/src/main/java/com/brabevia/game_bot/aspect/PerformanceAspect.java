/*
 * Times public method calls on eight service implementation classes and logs each duration at info
 * level, passing the call's arguments and return value through unchanged.
 */
package com.brabevia.game_bot.aspect;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class PerformanceAspect {

    private static final Logger log = LoggerFactory.getLogger(PerformanceAspect.class);

    /**
     * The pointcut is an OR of one execution clause per class, so a new service class is timed
     * only if a clause is added here.
     */
    @Around("execution(public * com.brabevia.game_bot.service.impl.AccountServiceImpl.*(..)) " +
            "||execution(public * com.brabevia.game_bot.service.impl.AdServiceImpl.*(..)) " +
            "||execution(public * com.brabevia.game_bot.service.impl.EventServiceImpl.*(..)) " +
            "||execution(public * com.brabevia.game_bot.service.impl.GameServiceImpl.*(..)) " +
            "||execution(public * com.brabevia.game_bot.service.impl.RedPackServiceImpl.*(..)) " +
            "||execution(public * com.brabevia.game_bot.service.impl.SysConfigServiceImpl.*(..)) " +
            "||execution(public * com.brabevia.game_bot.service.impl.TransactionServiceImpl.*(..)) " +
            "||execution(public * com.brabevia.game_bot.service.impl.YcGameServiceImpl.*(..))")
    public Object logExecutionTime(ProceedingJoinPoint joinPoint) throws Throwable {
        long start = System.currentTimeMillis();
        // If the target method throws, the exception leaves this method before the duration is
        // computed, so failed calls are never logged.
        Object result = joinPoint.proceed();
        long duration = System.currentTimeMillis() - start;
        log.info(joinPoint.getSignature() + " executed in " + duration + " ms");
        return result;
    }
}
