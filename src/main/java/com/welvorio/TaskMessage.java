/*
 * Plain holder for one task message's text, number and extra field, all kept as public, mutable
 * strings.
 */
package com.welvorio;

public class TaskMessage {
    public String msg;
    public String num;
    public String ext;

    public TaskMessage(String msg, String num, String ext) {
        this.msg = msg;
        this.num = num;
        this.ext = ext;
    }
}
