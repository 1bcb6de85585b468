package com.selsavik.androidstdlib.view.imagezoom;

/** Makes unmanaged resources of a control disposable. */
public interface IDisposable {
    
    /**Disposes or unallocates resources.*/
    void dispose();
}
