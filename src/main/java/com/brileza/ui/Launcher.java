/*
 * Entry point that passes the command-line arguments straight to MainApp.main.
 */
package com.brileza.ui;

public final class Launcher {
    public static void main(String[] args) {
        MainApp.main(args);
    }
}
