/*
 * Binds SceneParams to the output-parameter entry by passing the output-prefixed key for each
 * field.
 */
package kd.hr.brm.business.model;

public class SceneOutputParams extends SceneParams {

    public SceneOutputParams() {
        super("sceneoutputparams", "output", "outputnumber", "outputparamstype", "outputname",
            "outputdateformat", "outputcombo", "outputobject", "outputmultiple", "outputdynprop");
    }

}
