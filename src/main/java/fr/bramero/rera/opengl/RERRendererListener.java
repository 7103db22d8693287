/*
 * Callback contract through which the OpenGL renderer reports when a touch starts and ends, and
 * when texture or scene loading begins and finishes.
 */
package fr.bramero.rera.opengl;

/****************************************************************************************************************/
/* ******************************************** RERRENDERER LISTENER **********************************************/
/****************************************************************************************************************/

public interface RERRendererListener
{
    void onOPENGLTouchBegin();
    void onOPENGLTouchEnd();
    void onOPENGLBeginLoad();
    void onOPENGLFinishedLoad();
}
