/*
 * Unchecked exception that KeyByte raises when key data cannot be obtained or split.
 */
package com.dravitia.scrambl3.account;

public class KeyException extends RuntimeException {

    public KeyException(){
        super();
    }

    public KeyException(String message){
        super(message);
    }
}
