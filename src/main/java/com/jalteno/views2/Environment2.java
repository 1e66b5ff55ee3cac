package com.jalteno.views2;

import com.jalteno.models.UserModel;

/**
 * Process-wide holder for the current user. getInstance creates it on first call.
 */
public class Environment2 {

    private static Environment2 instance;
    private UserModel user;

    private Environment2() {
    }

    /**
     * @return Environment instance
     */
    public static Environment2 getInstance(){
        if(instance == null){
            instance = new Environment2();
        }
        return instance;
    }

    /**
     * Set user
     * @param user user
     */
    synchronized public void setUser(UserModel user){
        this.user = user;
    }
    /**
     * Get Currently Logged in User
     * @return user
     */
    public UserModel getUser() {
        return user;
    }
}
