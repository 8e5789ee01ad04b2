/*
 * Counts search invocations process-wide in one eagerly created singleton whose counters are
 * bumped through static methods. Each counter is an AtomicLong, so concurrent increments are not
 * lost. snapshot copies the current values into a FuzzinessAutoModeStats value object. Counters
 * only ever increase; nothing here resets them.
 */
package com.jalvonor.common.search.engine.facade;

import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;

/**
 * 搜索系统观测点计数
 * */
public class Statistics {

    /**
     * Created at class load; the private constructor keeps this the only instance.
     */
    private static final Statistics instance = new Statistics();

    /**
     * 第一次实时搜索调用次数
     * */
    private final AtomicLong instantSearch1st = new AtomicLong(0);

    /**
     * 第二次实时搜索调用次数
     * */
    private final AtomicLong instantSearch2nd = new AtomicLong(0);

    /**
     * 第一次匹配搜索调用次数
     * */
    private final AtomicLong matchSearch1st = new AtomicLong(0);

    /**
     * 第二次匹配搜索调用次数
     * */
    private final AtomicLong matchSearch2nd = new AtomicLong(0);

    /**
     * auto 主动纠错模式下进行匹配计数的次数
     * */
    private final AtomicLong matchCountByFuzzyAutoMode = new AtomicLong(0);


    private Statistics(){

    }

    public static Statistics getInstance(){
        return instance;
    }

    public static void instantSearchInvoked1st() { instance.instantSearch1st.incrementAndGet(); }
    public static void instantSearchInvoked2nd() { instance.instantSearch2nd.incrementAndGet(); }
    public static void matchSearchInvoked1st() { instance.matchSearch1st.incrementAndGet(); }
    public static void matchSearchInvoked2nd() { instance.matchSearch2nd.incrementAndGet(); }


    public static void matchCountByFuzzyAutoModeInvoked() {
        instance.matchCountByFuzzyAutoMode.incrementAndGet();
    }

    /**
     * Each counter is read separately, so the snapshot is not atomic across fields: an increment
     * between two reads can show in one count but not in a related one.
     */
    public static FuzzinessAutoModeStats snapshot() {
        return new FuzzinessAutoModeStats(
                instance.instantSearch1st.get(),
                instance.instantSearch2nd.get(),
                instance.matchSearch1st.get(),
                instance.matchSearch2nd.get(),
                instance.matchCountByFuzzyAutoMode.get()
        );
    }


    /**
     * Lombok generates getters, setters, equals, hashCode and toString; the package-private
     * constructor limits construction to this package.
     */
    @Data
    public static class FuzzinessAutoModeStats {


        private long instantSearch1st;
        private long instantSearch2nd;
        private long matchSearch1st;
        private long matchSearch2nd;
        private long matchCountInvokedNum;

        FuzzinessAutoModeStats(long instantSearch1st,
                               long instantSearch2nd,
                               long matchSearch1st,
                               long matchSearch2nd,
                               long matchCount){
            this.instantSearch1st = instantSearch1st;
            this.instantSearch2nd = instantSearch2nd;
            this.matchSearch1st = matchSearch1st;
            this.matchSearch2nd = matchSearch2nd;
            // The matchCount argument is stored as matchCountInvokedNum, so the field name differs
            // from the counter it copies.
            this.matchCountInvokedNum = matchCount;
        }
    }
}
