// Stand-in of the drone SDK: range-extender results.
package dji.sdk.api.RangeExtender;

public class DJIRangeExtenderMsgTypeDef {
    public enum RangeExtenderActionResult {
        Connect_Result_Successed, Connect_Result_Failed, DisConnect_Result_Successed, Bind_Result_Successed, Bind_Result_Failed,
        Rename_Result_Successed, Rename_Result_Failed, SetPassword_Result_Successed, SetPassword_Result_Failed
    }
}
