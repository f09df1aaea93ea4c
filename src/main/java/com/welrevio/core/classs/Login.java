/*
 * Plain holder for a logged-in user's uid, email, name and login channel, with public fields and
 * no logic.
 */
package com.welrevio.core.classs;

/**
 * 登录的事务类
 */
public class Login {
    /**
     * 登录用户的信息。channel 由 SGLoinExecutor 填写为登录模块的名称
     */
    public static class UserInfo {
        public String uid;
        public String email;
        public String name;
        public String channel;
    }
}
