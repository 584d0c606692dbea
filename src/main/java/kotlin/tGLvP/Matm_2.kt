/*
 * Each function in this singleton passes its arguments unchanged to the same-named function
 * reached through Tf_2 and returns that result, adding no logic of its own.
 */
package kotlin.tGLvP

/**
 * Builds the single Tf_2 base instance with its no-argument constructor.
 */
object Matm_2 : Tf_2()
{
    @JvmStatic
    fun KW(value : eJSn, new_size:Int) : eJSn
    {
        return Tf_2.KW(value,new_size)
    }

    @JvmStatic
    fun LOpg(rows: Int, cols: Int): oChxc
    {
        return Tf_2.LOpg(rows, cols)
    }

    @JvmStatic
    fun Matm(a: Long, b: Long): Long
    {
        return Tf_2.Matm(a,b)
    }


    @JvmStatic
    fun Nk(a: Int, mi: Int, ma: Int): Int
    {
        return Tf_2.Nk(a,mi,ma)
    }

    @JvmStatic
    fun Tf(a: Int, b: Int) : Int
    {
        return Tf_2.Tf(a,b)
    }


    @JvmStatic
    fun gk(a: Float, b: Float) : Float
    {
        return Tf_2.gk(a,b)
    }

    @JvmStatic
    fun kGHnF(a: Float, b: Float): Float
    {
        return Tf_2.kGHnF(a,b)
    }


    @JvmStatic
    fun oChxc(n: Int, v: Int): Int
    {
        return Tf_2.oChxc(n,v)
    }

    @JvmStatic
    fun pE(a: Float, mi: Float, ma: Float): Float
    {
        return Tf_2.pE(a,mi,ma)
    }

    @JvmStatic
    fun tyc(n: Int, v: Int): eJSn
    {
        return Tf_2.tyc(n,v)
    }


}
