/*
 * Binds SceneParams to the input-parameter entry by passing the input-prefixed key for each field.
 */
package kd.hr.brm.business.model;

public class SceneInputParams extends SceneParams {

    public SceneInputParams() {
        super("sceneinputparams", "input", "inputnumber", "inputparamstype", "inputname",
            "inputdateformat", "inputcombo", "inputobject", "inputmultiple", "inputdynprop");
    }

}
