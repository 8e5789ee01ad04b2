package com.jalvonor.common.search.engine.ranker.comparator;

import java.util.Stack;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

/**
 * Ranking精排字段，当值为double的NaN或无穷大，直接添加为0
 * 使用jep的 postfix方式进行函数定制
 */
public class FuncNaNToZero extends PostfixMathCommand {
    public FuncNaNToZero() {
        this.numberOfParameters = 1;
    }
    /**
     * 从参数栈取出一个数值，NaN或无穷大时压入0，否则原样压回
     * @param inStack 
     */
    @Override
    public void run(Stack inStack) throws ParseException
    {
        checkStack(inStack); // check the stack
        // get the parameter from the stack
        Object obj=inStack.pop();
        // check whether it is a number
        if(obj instanceof Number) {
            Double number =(Double) obj;
            if(number.isNaN() || number.isInfinite()){
                inStack.push(0f);
            }else{
                inStack.push(number);
            }
        } else {
            throw new ParseException("Invalid parameter type");
        }
    }
}
