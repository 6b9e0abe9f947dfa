/*
 * Adjusts table cell rendering for five command and connection views. renderCell picks a branch by
 * view name, lets the default transformer render first, then overwrites entries in the rendered
 * attribute map for certain column aliases. VALUE holds the shown text and ACTUAL_VALUE the hover
 * text, with MESSAGE_DISPLAYER set to showMessageOnTextMouseOver alongside it.
 */
package com.calvodex.amp.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.utils.I18NUtil;
import com.calvodex.amp.AMPUtils;
import com.calvodex.amp.utils.CommandControlUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AMPViewTransformer extends DefaultTransformer
{
     @Override
    public void renderCell(TransformerContext context) 
    {
        try
        {
            ViewContext vc = context.getViewContext();
            String viewName = vc.getModel().getViewName();
            // Each branch calls super.renderCell before changing attributes, so the overrides land
            // on top of the default rendering. A view matching no branch gets no rendering from
            // this method at all.
            if("GroupAssociationTableView".equals(viewName))
            {
                super.renderCell(context);
                TableTransformerContext tableContext = (TableTransformerContext) context;
                HashMap<String, Object> curColumnProperties = tableContext.getRenderedAttributes();
                // COLUMNALIAS from the column config selects the column. Other columns of the view
                // keep the default rendering.
                String columnName = (String)context.getColumnConfigRow().get("COLUMNALIAS");
                if("STATUS".equals(columnName))
                {
                    // Any non-null membership value, including 0, counts as a member; only a
                    // missing value shows as non-member.
                    Long value = (Long)context.getAssociatedPropertyValue("MEMBERSHIP_STATUS");
                    if(value != null)
                    {
                        curColumnProperties.put("VALUE", I18NUtil.getMsg("amp.connection_group.status_member"));
                    }
                    else
                    {
                        curColumnProperties.put("VALUE", I18NUtil.getMsg("amp.connection_group.status_non_member"));
                    }
                }
            }
            else if("GroupPasswordsAMP".equals(viewName))
            {
                super.renderCell(context);
                TableTransformerContext tableContext = (TableTransformerContext) context;
                HashMap<String, Object> curColumnProperties = tableContext.getRenderedAttributes();
                String columnName = (String)context.getColumnConfigRow().get("COLUMNALIAS");
                if("CONNECTION_TYPE".equals(columnName))
                {
                    // The resource name is read before the switch but is used only in the sql
                    // case.
                    String value = (String)context.getAssociatedPropertyValue("PTRX_RNAME");
		    String connectionType = "";
                    Long connectionTypeId = (Long)context.getAssociatedPropertyValue("CONNECTION_TYPE");
                    // If this lookup returns null, the switch throws, and the catch leaves the
                    // default-rendered value in place.
                    connectionType = AMPUtils.getConnectionTypeName(connectionTypeId);
                    switch (connectionType) {
                        case "ssh":
                            connectionType = "SSH";
                            break;
                        case "rdp":
                            connectionType = "RDP";
                            break;
                        case "sql":
                            // For SQL connections the label comes from the OS type looked up by
                            // resource name, not from a fixed string.
                            connectionType = PersistenceHandler.getOSType(value);
                            break;
                        case "vnc":
                            connectionType = "VNC";
                            break;
			// Type names outside the four cases are shown as returned, in their original case.
			default:
			    break;
                    }
                    curColumnProperties.put("VALUE", connectionType);
                }
            }
            else if("CommandsTableView".equals(viewName))
            {
                super.renderCell(context);
                TableTransformerContext tableContext = (TableTransformerContext) context;
                HashMap<String, Object> curColumnProperties = tableContext.getRenderedAttributes();
                String columnName = (String)context.getColumnConfigRow().get("COLUMNALIAS");
                if("Associate_to".equals(columnName))
                {
                    Long r_command_id = (Long)context.getAssociatedPropertyValue("COMMAND_ID");
                    // The count and the names come from two separate calls: the count drives the
                    // visible text, the names only the hover.
                    int cmdGroupCnt = CommandControlUtils.getAssociatedCommandsGroupCount(r_command_id);
                    String displayValue = I18NUserUtil.getMsg("java.command_control.command_group_count", new String[] {String.valueOf(cmdGroupCnt)});
                    curColumnProperties.put("VALUE", displayValue);
                    ArrayList<String>cmdGroupList = CommandControlUtils.getAssociatedCommandsGroup(r_command_id);
                    if(cmdGroupList != null && cmdGroupList.size() > 0)
                    {
                        // Joins the names with a comma and space, e.g. ["Linux", "Admin", "DB"]
                        // gives "Linux, Admin, DB". With an empty or null list, no hover is set.
                        String cmdGrpNames = cmdGroupList.get(0);
                        for(int i = 1; i< cmdGroupList.size(); i++)
                        {
                            cmdGrpNames = cmdGrpNames + ", " + cmdGroupList.get(i);
                        }
                        // The joined names are embedded in a localized hover message, and
                        // MESSAGE_DISPLAYER is set only together with it.
                        curColumnProperties.put("ACTUAL_VALUE", I18NUtil.getMsg("java.command_control.on_group_count_hover_message", new String[]{cmdGrpNames}));
                        curColumnProperties.put("MESSAGE_DISPLAYER","showMessageOnTextMouseOver");
                    }
                }
            }
            else if("CommandsGroupTableView".equals(viewName))
            {
                super.renderCell(context);
                TableTransformerContext tableContext = (TableTransformerContext) context;
                HashMap<String, Object> curColumnProperties = tableContext.getRenderedAttributes();
                String columnName = (String)context.getColumnConfigRow().get("COLUMNALIAS");
                if("Associated_commands".equals(columnName))
                {
                    Long r_command_group_id = (Long)context.getAssociatedPropertyValue("COMMAND_GROUP_ID");
                    int cmdCount = CommandControlUtils.getCommandsCountForGroup(r_command_group_id);
                    String displayVal = I18NUserUtil.getMsg("java.command_control.commands_count", new String[] {String.valueOf(cmdCount)});
                    curColumnProperties.put("VALUE", displayVal);
                }
                else if("AUDIT_COMMAND_EXECUTION".equals(columnName))
                {
                    // Unboxing a null value throws, and the catch then leaves the default
                    // rendering.
                    boolean auditCommandExc = (boolean) context.getAssociatedPropertyValue("AUDIT_COMMAND_EXECUTION");
                    if(auditCommandExc)
                    {
                        // Shown as localized Enabled or Disabled text rather than the raw boolean.
                        curColumnProperties.put("VALUE", I18NUtil.getMsg("java.PciReportUtil.Enabled"));
                    }
                    else
                    {
                        curColumnProperties.put("VALUE", I18NUtil.getMsg("java.PciReportUtil.Disabled"));
                    }
                }
            }
            else if("CommandsTableViewInCard".equals(viewName))
            {
                super.renderCell(context);
                TableTransformerContext tableContext = (TableTransformerContext) context;
                HashMap<String, Object> curColumnProperties = tableContext.getRenderedAttributes();
                String columnName = (String)context.getColumnConfigRow().get("COLUMNALIAS");
                if("COMMAND_NAME".equals(columnName))
                {
                    // Only the hover text is set to the full command name; VALUE keeps the default
                    // rendering.
                    String command_name = (String)context.getAssociatedPropertyValue("COMMAND_NAME");
                    curColumnProperties.put("ACTUAL_VALUE", command_name);
                    curColumnProperties.put("MESSAGE_DISPLAYER","showMessageOnTextMouseOver");
                }
                else if("COMMAND".equals(columnName))
                {
                    // The command text itself gets the same hover handling as its name.
                    String command = (String)context.getAssociatedPropertyValue("COMMAND");
                    curColumnProperties.put("ACTUAL_VALUE", command);
                    curColumnProperties.put("MESSAGE_DISPLAYER","showMessageOnTextMouseOver");
                }
            }
        }
        catch(Exception ex)
        {
            // Exceptions are printed and swallowed, so none leaves renderCell; attributes set
            // before the failure remain.
            ex.printStackTrace();
        }
    }
}
