/*
 * Immutable event message built through the nested Builder. Set codeType to tell events apart and
 * param1 to carry any payload, then call build.
 */
package com.welvorio;

/**
 * EventBus 消息：codeType 区分事件，param1 携带数据
 */
public class MessageBus {

    private final String codeType;
    private final Object param1;

    private MessageBus(Builder builder) {
        this.codeType = builder.codeType;
        this.param1 = builder.param1;
    }

    public String getCodeType() {
        return codeType;
    }

    public Object getParam1() {
        return param1;
    }

    public static class Builder {
        /**
         * Defaults to an empty string, so a message built without codeType still has a non-null
         * type unless null is passed explicitly.
         */
        private String codeType = "";
        private Object param1;

        public Builder codeType(String codeType) {
            this.codeType = codeType;
            return this;
        }

        public Builder param1(Object param1) {
            this.param1 = param1;
            return this;
        }

        public MessageBus build() {
            return new MessageBus(this);
        }
    }
}
