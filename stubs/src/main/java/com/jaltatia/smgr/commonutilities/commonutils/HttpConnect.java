/*
 * Stand-in for the maker's common utilities HttpConnect (not part of this project): opens the
 * prepared connection.
 */
package com.jaltatia.smgr.commonutilities.commonutils;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpConnect
{
    public static void connect(HttpURLConnection a_Connection) throws IOException
    {
        a_Connection.connect();
    }
}
