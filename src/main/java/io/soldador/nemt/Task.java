/*
 * Plain holder of public, mutable fields with no behavior; callers read and set them directly.
 */
package io.soldador.nemt;

import java.io.File;

public class Task {

    public String url;
    public String name;
    public String md5;
    public int length;
    public File file;
    public int retry;
    public boolean complete;

}
