/*
 * Holds the fields of a registration: username, password, name, an optional subject, and a
 * question number with its answer.
 */
package com.fenviro.teacher.net.beans;

public class RegInfo
{
    public String username;
    public String password;
    public String name;
    public String subject;
    public int question;
    public String answer;

    /**
     * Leaves subject null; the six-argument form is the one that sets it.
     */
    public RegInfo(String username,String password,String name,int question,String answer)
    {
        this.username = username;
        this.password = password;
        this.name = name;
        this.question = question;
        this.answer = answer;
    }

    public RegInfo(String username,String password,String name,String subject,int question,String answer)
    {
        this.username = username;
        this.password = password;
        this.name = name;
        this.subject = subject;
        this.question = question;
        this.answer = answer;
    }
}
