package com.evsalia.observable;

/**
 * Значение, зависимое от 2-х других значений. Изменение одного из исходных значений приводит к сообщению об
 * изменении зависимого значения
 */
public abstract class CombinedValue<TIn1, TIn2, TOut> extends CombinedBase<TIn1, TIn2, TOut> implements Value<TOut> {

    /**
     * Both inputs must be Values. The getters below cast the sources stored by CombinedBase.
     */
    public CombinedValue(Value<TIn1> input1, Value<TIn2> input2) {
        super(input1, input2);
    }

    public Value<TIn1> getFirstInput() {
        return (Value<TIn1>)getFirstSource();
    }

    public Value<TIn2> getSecondInput() {
        return (Value<TIn2>)getSecondSource();
    }
}
