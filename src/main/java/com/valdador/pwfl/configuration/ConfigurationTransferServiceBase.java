/*
 * Prunes a configuration tree of nested, selectable DTO containers down to what is marked
 * selected, and reports what that pruning removed beyond the user's own choices. cleanConfig runs
 * five passes in a fixed order: users (domains, groups, then users), organisational structure,
 * archive, workflow, views. Later passes check references against the results of earlier ones, so
 * an entry that names a dropped user, group, position, document class or process is dropped too.
 * The user pass runs before the archive pass, so it checks document classes by their selection
 * flags instead. The passes work in place, mostly remove null or unselected entries through
 * iterators, and set a container to null once it ends empty. removeUnnecessaryElements wraps
 * cleanConfig with a reflective walk taken before and after, to list the selected elements that
 * were lost.
 */
package com.valdador.pwfl.configuration;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoArchiveContainer;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassConditionProtection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassConditionProtectionConnection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndex;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRightsContainer;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotification;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationRecipient;
import com.valdador.pwfl.configuration.dto.workflow.subsitution.ConfigurationDtoSubstitution;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class ConfigurationTransferServiceBase {

	/**
	 * Removes not selected objects from config.
	 *
	 * @param config
	 *            Configuration to be cleaned up.
	 */
	public void cleanConfig(ConfigurationDtoRoot config) {
		// The order matters: rights and references checked in later passes look up the users and
		// groups that cleanUser kept. Process document views and process document classes are
		// matched against the archive that cleanArchive leaves. Each pass reads its top-level
		// container without a null check, so users, groups, domains, structure, archive, workflow
		// and views must all be present on entry.
		cleanUser(config);
		cleanStrucOrg(config);
		cleanArchive(config);
		cleanWorkflow(config);
		cleanViews(config);
	}

	/**
	 * Cleans the config as cleanConfig does and gives back, as "path: name", each selected element
	 * that it removed because what the element refers to was not kept.
	 */
	protected List<String> removeUnnecessaryElements(ConfigurationDtoRoot config) {
		List<String> warnings = new ArrayList<>();
		// First walk, before any pruning: it lists every selected element inside a selected
		// container, labelled with the field path of that container.
		collectSelectedElements(config, "", warnings, true);
		// The cleaning changes config in place, so the caller's root is the pruned tree
		// afterwards.
		cleanConfig(config);
		List<String> kept = new ArrayList<>();
		collectSelectedElements(config, "", kept, true);
		// Each surviving label removes one equal string, which leaves the labels that vanished.
		// List.remove drops only the first match, so duplicates count: before [P: a, P: a, Q: b]
		// and after [P: a] give [P: a, Q: b]. Unselected elements were never listed, so the result
		// holds only selected elements the passes removed anyway, such as a document view whose
		// document class was dropped.
		kept.forEach(warnings::remove);
		return warnings;
	}

	/**
	 * Walks the selected nodes and lists each selected element of a container under the path of
	 * the container's fields; from an element only its own containers are walked, not the
	 * elements that it refers to.
	 */
	private void collectSelectedElements(Object node, String path, List<String> elements, boolean structural) {
		// The walk ends at a null field value, at an object that is not a config object and at an
		// unselected node, so nothing below an unselected container is ever listed.
		if (!(node instanceof ConfigurationDtoConfigObject) || !((ConfigurationDtoConfigObject) node).getMetadata().isSelected()) {
			return;
		}
		if (node instanceof ConfigurationDtoContainer) {
			// An element is labelled with its container's path. Recursing into it keeps that path
			// but switches to element mode, so only the element's own container fields are
			// followed and references out of the element are not.
			for (Object element : ((ConfigurationDtoContainer<?>) node).getList()) {
				if (element instanceof ConfigurationDtoConfigObject && ((ConfigurationDtoConfigObject) element).getMetadata().isSelected()) {
					elements.add(path + ": " + ((ConfigurationDtoConfigObject) element).getMetadata().getDisplayValue());
				}
				collectSelectedElements(element, path, elements, false);
			}
		}
		// Fields are gathered up the whole superclass chain, because getDeclaredFields covers only
		// one class; static fields are skipped. In structural mode any field typed as a config
		// object is followed, while in element mode only fields typed as a container are followed.
		for (Class<?> type = node.getClass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && (structural ? ConfigurationDtoConfigObject.class
						: ConfigurationDtoContainer.class).isAssignableFrom(field.getType())) {
					// setAccessible lets the walk read non-public fields; an
					// IllegalAccessException that still occurs is rethrown as an unchecked
					// IllegalStateException.
					field.setAccessible(true);
					try {
						// Each followed field appends its name: an element in the container at
						// root field f, through its own field g, gives the labels "/f: x" and
						// "/f/g: y".
						collectSelectedElements(field.get(node), path + "/" + field.getName(), elements, structural);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}

	/**
	 * Groups are pruned before users, so the user rights checked in cleanUsers are matched against
	 * the final group list.
	 */
	private void cleanUser(ConfigurationDtoRoot config) {
		cleanDomains(config);
		cleanGroups(config);
		cleanUsers(config);

	}

	/**
	 * Requires config.getUsers() to be non-null. Each selected user keeps only the selected
	 * entries of its own sub-containers, and a sub-container that is unselected or ends empty is
	 * set to null.
	 */
	private void cleanUsers(ConfigurationDtoRoot config) {
		if (!config.getUsers().getMetadata().isSelected()) {
			config.setUsers(null);
		} else {
			Iterator<ConfigurationDtoUser> ui = config.getUsers().getList().iterator();
			while (ui.hasNext()) {
				ConfigurationDtoUser user = ui.next();
				if (user == null || !user.getMetadata().isSelected()) {
					ui.remove();
				} else {
					// User group entries are judged by their own selection flag only, not by
					// whether the group survived cleanGroups.
					if (user.getUserGroups() != null) {
						if (!user.getUserGroups().getMetadata().isSelected()) {
							user.setUserGroups(null);
						} else {
							removeUnselected(user.getUserGroups().getList().iterator());
							if (CollectionUtils.isEmpty(user.getUserGroups().getList())) {
								user.setUserGroups(null);
							}
						}
					}
					if (user.getPositions() != null) {
						if (!user.getPositions().getMetadata().isSelected()) {
							user.setPositions(null);
						} else {
							removeUnselected(user.getPositions().getList().iterator());
							// The roles of each kept position are cleared here, as they are for
							// higher and director positions; only the structure's own positions
							// keep pruned roles, in cleanPositions.
							user.getPositions().getList().forEach(p -> p.setRoles(null));
							if (CollectionUtils.isEmpty(user.getPositions().getList())) {
								user.setPositions(null);
							}
						}
					}
					if (user.getSettings() != null) {
						if (!user.getSettings().getMetadata().isSelected()) {
							user.setSettings(null);
						} else {
							removeUnselected(user.getSettings().getList().iterator());
							// A setting must also carry a field value; an entry with a null value
							// is dropped, so a selected setting with no value does not keep the
							// container alive.
							user.getSettings().getList()
									.removeIf(setting -> setting == null || setting.getFieldValue() == null);
							if (CollectionUtils.isEmpty(user.getSettings().getList())) {
								user.setSettings(null);
							}
						}
					}
					if (user.getDocumentViews() != null) {
						if (!user.getDocumentViews().getMetadata().isSelected()) {
							user.setDocumentViews(null);
						} else {
							removeUnselected(user.getDocumentViews().getList().iterator());
							if (CollectionUtils.isEmpty(user.getDocumentViews().getList())) {
								user.setDocumentViews(null);
							} else {
								Iterator<ConfigurationDtoDocumentView> it = user.getDocumentViews().getList()
										.iterator();
								while (it.hasNext()) {
									ConfigurationDtoDocumentView view = it.next();
									// A view with no document class is kept. A view that names one
									// is kept only if a document class of that name is selected in
									// the archive, as the archive is cleaned only after the users.
									if (view.getDocClass() != null
											&& (config.getArchive() == null || !config.getArchive().getMetadata().isSelected()
													|| config.getArchive().getDocClasses() == null
													|| !config.getArchive().getDocClasses().getMetadata().isSelected()
													|| config.getArchive().getDocClasses().getList().stream()
															.noneMatch(dc -> dc != null && dc.getMetadata().isSelected()
																	&& dc.getName().equals(view.getDocClass())))) {
										// With the archive or its document class container
										// unselected, every view that names a class is removed,
										// since no match can be found.
										it.remove();
									}
								}
							}
						}
					}
					if (user.getRights() != null) {
						if (!user.getRights().getMetadata().isSelected()) {
							user.setRights(null);
						} else {
							// The user list is still being pruned at this point, so a right that
							// names a user counts only through that user's selection flag, which
							// resourceNotSelected checks.
							cleanRights(user.getRights(), config);
							if (CollectionUtils.isEmpty(user.getRights().getList())) {
								user.setRights(null);
							}
						}
					}
				}
			}
			// An emptied user list becomes null, and later passes read a null users container as
			// "no user kept".
			if (CollectionUtils.isEmpty(config.getUsers().getList())) {
				config.setUsers(null);
			}
		}
	}

	/**
	 * Requires config.getGroups() to be non-null. Unselected groups are removed before any group's
	 * rights are cleaned, so a group right that names another group is matched only against the
	 * groups that remain.
	 */
	private void cleanGroups(ConfigurationDtoRoot config) {
		if (!config.getGroups().getMetadata().isSelected()) {
			config.setGroups(null);
		} else {
			removeUnselected(config.getGroups().getList().iterator());
			if (CollectionUtils.isEmpty(config.getGroups().getList())) {
				config.setGroups(null);
			} else {
				// removeUnselected has already dropped null entries, so each group here is
				// non-null.
				for (ConfigurationDtoGroup group : config.getGroups().getList()) {
					if (group.getRights() != null) {
						if (!group.getRights().getMetadata().isSelected()) {
							group.setRights(null);
						} else {
							cleanRights(group.getRights(), config);
							if (CollectionUtils.isEmpty(group.getRights().getList())) {
								group.setRights(null);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Requires config.getDomains() to be non-null; domains are pruned by their own flags only.
	 */
	private void cleanDomains(ConfigurationDtoRoot config) {
		if (!config.getDomains().getMetadata().isSelected()) {
			config.setDomains(null);
		} else {
			removeUnselected(config.getDomains().getList().iterator());
			if (CollectionUtils.isEmpty(config.getDomains().getList())) {
				config.setDomains(null);
			}
		}
	}

	/**
	 * Requires the structure, with both its org units and its positions, to be present. The two
	 * are cleaned independently, and the structure is dropped only when both have ended null.
	 */
	private void cleanStrucOrg(ConfigurationDtoRoot config) {
		if (!config.getStructure().getMetadata().isSelected()) {
			config.setStructure(null);
		} else {
			cleanOrgUnits(config);
			cleanPositions(config);
			if (config.getStructure().getOrgunits() == null && config.getStructure().getPositions() == null) {
				config.setStructure(null);
			}
		}
	}

	private void cleanPositions(ConfigurationDtoRoot config) {
		if (!config.getStructure().getPositions().getMetadata().isSelected()) {
			config.getStructure().setPositions(null);
		} else {
			Iterator<ConfigurationDtoPosition> pi = config.getStructure().getPositions().getList().iterator();
			while (pi.hasNext()) {
				ConfigurationDtoPosition p = pi.next();
				if (p == null || !p.getMetadata().isSelected()) {
					pi.remove();
				} else {
					// A reference to another position is cleared when that position's own flag is
					// unselected, not according to whether it stays in the positions list; a
					// reference that is kept loses its roles.
					if (p.getHigherPosition() != null) {
						if (!p.getHigherPosition().getMetadata().isSelected()) {
							p.setHigherPosition(null);
						} else {
							p.getHigherPosition().setRoles(null);
						}
					}
					// The org unit reference is likewise judged only by the referenced unit's own
					// selection flag.
					if (p.getOrganizationalUnit() != null) {
						if (!p.getOrganizationalUnit().getMetadata().isSelected()) {
							p.setOrganizationalUnit(null);
						}
					}
					if (p.getRoles() != null) {
						if (!p.getRoles().getMetadata().isSelected()) {
							p.setRoles(null);
						} else {
							removeUnselected(p.getRoles().getList().iterator());
							if (CollectionUtils.isEmpty(p.getRoles().getList())) {
								p.setRoles(null);
							}
						}
					}
				}
			}
			if (CollectionUtils.isEmpty(config.getStructure().getPositions().getList())) {
				config.getStructure().setPositions(null);
			}
		}
	}

	private void cleanOrgUnits(ConfigurationDtoRoot config) {
		if (!config.getStructure().getOrgunits().getMetadata().isSelected()) {
			config.getStructure().setOrgunits(null);
		} else {
			Iterator<ConfigurationDtoOrgUnit> oui = config.getStructure().getOrgunits().getList().iterator();
			while (oui.hasNext()) {
				ConfigurationDtoOrgUnit ou = oui.next();
				if (ou == null || !ou.getMetadata().isSelected()) {
					oui.remove();
				} else {
					// The director position is kept only if its own flag is selected, and its
					// roles are cleared.
					if (ou.getDirectorPosition() != null) {
						if (!ou.getDirectorPosition().getMetadata().isSelected()) {
							ou.setDirectorPosition(null);
						} else {
							ou.getDirectorPosition().setRoles(null);
						}
					}
					// The higher org unit reference follows the same rule, by its own flag only.
					if (ou.getHigherOrganizationalUnit() != null) {
						if (!ou.getHigherOrganizationalUnit().getMetadata().isSelected()) {
							ou.setHigherOrganizationalUnit(null);
						}
					}
				}
			}
			if (CollectionUtils.isEmpty(config.getStructure().getOrgunits().getList())) {
				config.getStructure().setOrgunits(null);
			}
		}
	}

	/**
	 * Requires the archive, with its doc classes, devices, directories and links, to be present.
	 * The four parts are cleaned independently, and the archive is dropped only when all four have
	 * ended null.
	 */
	private void cleanArchive(ConfigurationDtoRoot config) {
		if (!config.getArchive().getMetadata().isSelected()) {
			config.setArchive(null);
		} else {
			cleanDocClasses(config);
			cleanDevices(config.getArchive());
			cleanDirectories(config.getArchive());
			cleanLinks(config);
			if (config.getArchive().getDocClasses() == null && config.getArchive().getDevices() == null
					&& config.getArchive().getDirectories() == null && config.getArchive().getLinks() == null) {
				config.setArchive(null);
			}
		}
	}

	private void cleanLinks(ConfigurationDtoRoot config) {
		// Requires the links container to be non-null; each kept link prunes its connections,
		// indexes and rights.
		if (!config.getArchive().getLinks().getMetadata().isSelected()) {
			config.getArchive().setLinks(null);
		} else {
			Iterator<ConfigurationDtoLink> li = config.getArchive().getLinks().getList().iterator();
			while (li.hasNext()) {
				ConfigurationDtoLink link = li.next();
				if (link == null || !link.getMetadata().isSelected()) {
					li.remove();
				} else {
					if (link.getConnections() != null) {
						if (!link.getConnections().getMetadata().isSelected()) {
							link.setConnections(null);
						} else {
							removeUnselected(link.getConnections().getList().iterator());
							if (CollectionUtils.isEmpty(link.getConnections().getList())) {
								link.setConnections(null);
							}
						}
					}
					if (link.getIndexes() != null) {
						if (!link.getIndexes().getMetadata().isSelected()) {
							link.setIndexes(null);
						} else {
							removeUnselected(link.getIndexes().getList().iterator());
							if (CollectionUtils.isEmpty(link.getIndexes().getList())) {
								link.setIndexes(null);
							}
						}
					}
					if (link.getRights() != null) {
						if (!link.getRights().getMetadata().isSelected()) {
							link.setRights(null);
						} else {
							// Links are cleaned after the user pass, so a right naming a user is
							// matched against the pruned user list.
							cleanRights(link.getRights(), config);
							if (CollectionUtils.isEmpty(link.getRights().getList())) {
								link.setRights(null);
							}
						}
					}
				}
			}
			if (CollectionUtils.isEmpty(config.getArchive().getLinks().getList())) {
				config.getArchive().setLinks(null);
			}
		}
	}

	private void cleanDirectories(ConfigurationDtoArchiveContainer archive) {
		if (!archive.getDirectories().getMetadata().isSelected()) {
			archive.setDirectories(null);
		} else {
			Iterator<ConfigurationDtoDirectory> diri = archive.getDirectories().getList().iterator();
			while (diri.hasNext()) {
				ConfigurationDtoDirectory dir = diri.next();
				if (dir == null || !dir.getMetadata().isSelected()) {
					diri.remove();
				} else {
					// The device and root directory references are cleared when the referenced
					// object is unselected; the directory itself stays.
					if (dir.getDevice() != null && !dir.getDevice().getMetadata().isSelected()) {
						dir.setDevice(null);
					}
					if (dir.getRootDir() != null && !dir.getRootDir().getMetadata().isSelected()) {
						dir.setRootDir(null);
					}
				}
			}
			if (CollectionUtils.isEmpty(archive.getDirectories().getList())) {
				archive.setDirectories(null);
			}
		}
	}

	private void cleanDevices(ConfigurationDtoArchiveContainer archive) {
		if (!archive.getDevices().getMetadata().isSelected()) {
			archive.setDevices(null);
		} else {
			removeUnselected(archive.getDevices().getList().iterator());
			if (CollectionUtils.isEmpty(archive.getDevices().getList())) {
				archive.setDevices(null);
			}
		}
	}

	/**
	 * Requires the doc class container to be non-null. Each kept doc class prunes its directory
	 * reference, indexes, actions, condition protections, their connections and rights.
	 */
	private void cleanDocClasses(ConfigurationDtoRoot config) {
		if (!config.getArchive().getDocClasses().getMetadata().isSelected()) {
			config.getArchive().setDocClasses(null);
		} else {
			Iterator<ConfigurationDtoDocumentClass> dci = config.getArchive().getDocClasses().getList().iterator();
			while (dci.hasNext()) {
				ConfigurationDtoDocumentClass dc = dci.next();
				if (dc == null || !dc.getMetadata().isSelected()) {
					dci.remove();
				} else {
					if (dc.getDocClassDirectory() != null && !dc.getDocClassDirectory().getMetadata().isSelected()) {
						dc.setDocClassDirectory(null);
					}
					if (dc.getIndexes() != null) {
						if (!dc.getIndexes().getMetadata().isSelected()) {
							dc.setIndexes(null);
						} else {
							removeUnselected(dc.getIndexes().getList().iterator());
							if (CollectionUtils.isEmpty(dc.getIndexes().getList())) {
								dc.setIndexes(null);
							} else {
								for (ConfigurationDtoDocumentClassIndex index : dc.getIndexes().getList()) {
									// Index patterns have no selection check; an empty pattern
									// list is only replaced by null.
									if (index.getPatterns() != null) {
										if (CollectionUtils.isEmpty(index.getPatterns().getList())) {
											index.setPatterns(null);
										}
									}
								}
							}
						}
					}
					if (dc.getActions() != null) {
						if (!dc.getActions().getMetadata().isSelected()) {
							dc.setActions(null);
						} else {
							removeUnselected(dc.getActions().getList().iterator());
							if (CollectionUtils.isEmpty(dc.getActions().getList())) {
								dc.setActions(null);
							}
						}
					}
					// Condition protections are not filtered by selection. An entry is removed
					// only when it names a user or group id that is not kept, and one with a null
					// or empty id stays. For example, an entry with the group flag and id G stays
					// only while the groups hold a group named G.
					if (dc.getConditionProtections() != null) {
						Iterator<ConfigurationDtoDocumentClassConditionProtection> dccp = dc.getConditionProtections()
								.getList().iterator();
						while (dccp.hasNext()) {
							ConfigurationDtoDocumentClassConditionProtection condProt = dccp.next();
							if (StringUtils.isNoneEmpty(condProt.getUserId())) {
								if (resourceNotSelected(config, condProt.getUserId(), condProt.isGroup())) {
									dccp.remove();
								}
							}
						}
						if (CollectionUtils.isEmpty(dc.getConditionProtections().getList())) {
							dc.setConditionProtections(null);
						}
					}
					// Connections follow the same rule, keyed on the resource id instead of the
					// user id.
					if (dc.getConditionProtectionConnections() != null) {
						Iterator<ConfigurationDtoDocumentClassConditionProtectionConnection> dccpc = dc
								.getConditionProtectionConnections().getList().iterator();
						while (dccpc.hasNext()) {
							ConfigurationDtoDocumentClassConditionProtectionConnection condProtConn = dccpc.next();
							if (StringUtils.isNoneEmpty(condProtConn.getResourceId())) {
								if (resourceNotSelected(config, condProtConn.getResourceId(), condProtConn.isGroup())) {
									dccpc.remove();
								}
							}
						}
						if (CollectionUtils.isEmpty(dc.getConditionProtectionConnections().getList())) {
							dc.setConditionProtectionConnections(null);
						}
					}
					if (dc.getRights() != null) {
						if (!dc.getRights().getMetadata().isSelected()) {
							dc.setRights(null);
						} else {
							// Rights of a doc class are matched against the users and groups left
							// by cleanUser.
							cleanRights(dc.getRights(), config);
							if (CollectionUtils.isEmpty(dc.getRights().getList())) {
								dc.setRights(null);
							}
						}
					}
				}
			}
			if (CollectionUtils.isEmpty(config.getArchive().getDocClasses().getList())) {
				config.getArchive().setDocClasses(null);
			}
		}
	}

	/**
	 * Requires the workflow, with processes and substitutions, to be present. The workflow itself
	 * has no selection check and is dropped only when both parts end null. Processes go first
	 * because substitutions are matched against the process list they leave.
	 */
	private void cleanWorkflow(ConfigurationDtoRoot config) {
		cleanProcesses(config);
		cleanSubstitutions(config);
		if (config.getWorkflow().getProcesses() == null && config.getWorkflow().getSubstitutions() == null) {
			config.setWorkflow(null);
		}
	}

	private void cleanProcesses(ConfigurationDtoRoot config) {
		// Requires the processes container to be non-null. Each kept process prunes its settings,
		// notifications, templates, document views, doc classes, replacements and rights.
		if (!config.getWorkflow().getProcesses().getMetadata().isSelected()) {
			config.getWorkflow().setProcesses(null);
		} else {
			Iterator<ConfigurationDtoProcess> pr = config.getWorkflow().getProcesses().getList().iterator();
			while (pr.hasNext()) {
				ConfigurationDtoProcess process = pr.next();
				if (process == null || !process.getMetadata().isSelected()) {
					pr.remove();
				} else {
					if (process.getSettings() != null) {
						// Settings are not filtered entry by entry: the container stays whole when
						// it is selected and non-empty, and is dropped otherwise.
						if (!process.getSettings().getMetadata().isSelected()
								|| CollectionUtils.isEmpty(process.getSettings().getList())) {
							process.setSettings(null);
						}
					}
					if (process.getNotifications() != null) {
						if (!process.getNotifications().getMetadata().isSelected()) {
							process.setNotifications(null);
						} else {
							removeUnselected(process.getNotifications().getList().iterator());
							if (CollectionUtils.isEmpty(process.getNotifications().getList())) {
								process.setNotifications(null);
							} else {
								for (ConfigurationDtoProcessNotification notification : process.getNotifications()
										.getList()) {
									// Recipients are checked against the users, groups and
									// positions already kept; activities are checked only by their
									// container.
									cleanNotificationRecipients(config, notification);
									cleanNotificationActivities(notification);
								}
							}
						}
					}
					if (process.getTemplates() != null) {
						if (!process.getTemplates().getMetadata().isSelected()) {
							process.setTemplates(null);
						} else {
							removeUnselected(process.getTemplates().getList().iterator());
							if (CollectionUtils.isEmpty(process.getTemplates().getList())) {
								process.setTemplates(null);
							}
						}
					}
					if (process.getDocumentViews() != null) {
						if (!process.getDocumentViews().getMetadata().isSelected()) {
							process.setDocumentViews(null);
						} else {
							removeUnselected(process.getDocumentViews().getList().iterator());
							if (CollectionUtils.isEmpty(process.getDocumentViews().getList())) {
								process.setDocumentViews(null);
							} else {
								Iterator<ConfigurationDtoDocumentView> it = process.getDocumentViews().getList()
										.iterator();
								while (it.hasNext()) {
									ConfigurationDtoDocumentView view = it.next();
									// Users and archive are already pruned here, so membership in
									// their lists is enough and no selection flags are read. A
									// view is removed when it names a user id with no kept user of
									// that name, and otherwise when it names a doc class with no
									// kept class of that name. For example, a view with an empty
									// user id and doc class D stays only if the pruned archive
									// still holds D.
									if (StringUtils.isNoneEmpty(view.getUserId())
											&& (config.getUsers() == null
													|| config.getUsers().getList().stream().noneMatch(
															u -> u.getUserName().equals(view.getUserId())))) {
										it.remove();
									} else {
										if (view.getDocClass() != null
												&& (config.getArchive() == null
														|| config.getArchive().getDocClasses() == null
														|| config.getArchive().getDocClasses().getList().stream()
																.noneMatch(dc -> dc.getName()
																		.equals(view.getDocClass())))) {
											it.remove();
										}
									}
								}
							}
						}
					}
					if (process.getDocClasses() != null) {
						if (!process.getDocClasses().getMetadata().isSelected()) {
							process.setDocClasses(null);
						} else {
							// Process doc classes are names compared with each kept doc class
							// name. When the archive or its doc class container is gone or
							// unselected, the whole list is dropped instead of filtered.
							if (config.getArchive() == null || !config.getArchive().getMetadata().isSelected()
									|| config.getArchive().getDocClasses() == null
									|| !config.getArchive().getDocClasses().getMetadata().isSelected()) {
								process.setDocClasses(null);
							} else {
								process.getDocClasses().getList()
										.removeIf(docClass -> config.getArchive().getDocClasses().getList().stream()
												.noneMatch(dc -> dc.getName().equals(docClass)));
								if (CollectionUtils.isEmpty(process.getDocClasses().getList())) {
									process.setDocClasses(null);
								}
							}
						}
					}
					if (process.getReplacements() != null) {
						if (!process.getReplacements().getMetadata().isSelected()) {
							process.setReplacements(null);
						} else {
							removeUnselected(process.getReplacements().getList().iterator());
							if (CollectionUtils.isEmpty(process.getReplacements().getList())) {
								process.setReplacements(null);
							}
						}
					}
					// Process rights are read without a null check, so every kept process must
					// carry a rights container.
					if (!process.getRights().getMetadata().isSelected()) {
						process.setRights(null);
					} else {
						cleanRights(process.getRights(), config);
						if (CollectionUtils.isEmpty(process.getRights().getList())) {
							process.setRights(null);
						}
					}
				}
			}
			// An emptied process list becomes null, which makes cleanSubstitutions drop every
			// substitution that names a process id.
			if (CollectionUtils.isEmpty(config.getWorkflow().getProcesses().getList())) {
				config.getWorkflow().setProcesses(null);
			}
		}

	}

	/**
	 * Only a notification that has recipients is touched; recipients are filtered by what they
	 * name, not by their own flags.
	 */
	private void cleanNotificationRecipients(ConfigurationDtoRoot config,
			ConfigurationDtoProcessNotification notification) {
		if (notification.getRecipients() != null) {
			if (!notification.getRecipients().getMetadata().isSelected()) {
				notification.setRecipients(null);
			} else {
				Iterator<ConfigurationDtoProcessNotificationRecipient> it = notification.getRecipients().getList()
						.iterator();
				while (it.hasNext()) {
					ConfigurationDtoProcessNotificationRecipient rec = it.next();
					// The recipient type must be non-null, because a switch on a null String
					// throws NullPointerException. Types other than user, group and position leave
					// the entry untouched.
					switch (rec.getRecipientType()) {
					case "user":
						if (config.getUsers() == null || config.getUsers().getList().stream()
								.noneMatch(u -> u.getUserName().equals(rec.getRecipientVal()))) {
							it.remove();
						}
						break;
					case "group":
						if (config.getGroups() == null || config.getGroups().getList().stream()
								.noneMatch(g -> g.getName().equals(rec.getRecipientVal()))) {
							it.remove();
						}
						break;
					case "position":
						// A position recipient is matched by the position's symbol, and survives
						// only if the structure and its position list remain.
						if (config.getStructure() == null || config.getStructure().getPositions() == null
								|| config.getStructure().getPositions().getList().stream()
										.noneMatch(p -> p.getSymbol().equals(rec.getRecipientVal()))) {
							it.remove();
						}
						break;
					}
				}
				if (CollectionUtils.isEmpty(notification.getRecipients().getList())) {
					notification.setRecipients(null);
				}
			}
		}
	}

	/**
	 * Activities are kept whole when their container is selected and non-empty; their entries are
	 * not filtered.
	 */
	private void cleanNotificationActivities(ConfigurationDtoProcessNotification notification) {
		if (notification.getActivities() != null) {
			if (!notification.getActivities().getMetadata().isSelected()) {
				notification.setActivities(null);
			} else {
				if (CollectionUtils.isEmpty(notification.getActivities().getList())) {
					notification.setActivities(null);
				}
			}
		}
	}

	/**
	 * Requires the substitutions container to be non-null. Entries are judged only by what they
	 * refer to, and the first test that matches removes the entry.
	 */
	private void cleanSubstitutions(ConfigurationDtoRoot config) {
		if (!config.getWorkflow().getSubstitutions().getMetadata().isSelected()) {
			config.getWorkflow().setSubstitutions(null);
		} else {
			Iterator<ConfigurationDtoSubstitution> it = config.getWorkflow().getSubstitutions().getList().iterator();
			while (it.hasNext()) {
				ConfigurationDtoSubstitution subs = it.next();
				// The tests are, in order: substitute equal to substituted; a process id with no
				// kept process of that id; a substitute user name not among kept users; the same
				// for the substituted. For example, with kept users {a} and no process id,
				// substituting a for b fails the fourth test. A null substitute fails the third,
				// since equals(null) is false.
				if (subs.getSubstitute() != null && subs.getSubstituted() != null
						&& subs.getSubstitute().equals(subs.getSubstituted())) {
					it.remove();
				} else if (subs.getProcessDefId() != null
						&& (config.getWorkflow().getProcesses() == null
								|| config.getWorkflow().getProcesses().getList().stream().noneMatch(
										p -> p.getProcessDefId().equals(subs.getProcessDefId())))) {
					it.remove();
				} else if (config.getUsers() == null || config.getUsers().getList().stream()
						.noneMatch(u -> u.getUserName().equals(subs.getSubstitute()))) {
					it.remove();
				} else if (config.getUsers() == null || config.getUsers().getList().stream()
						.noneMatch(u -> u.getUserName().equals(subs.getSubstituted()))) {
					it.remove();
				}
			}
			if (CollectionUtils.isEmpty(config.getWorkflow().getSubstitutions().getList())) {
				config.getWorkflow().setSubstitutions(null);
			}
		}
	}

	/**
	 * A right is removed when its user or group is not kept; the right's own flag is not read
	 * here, and the callers check only the container's flag.
	 */
	private void cleanRights(ConfigurationDtoRightsContainer rights, ConfigurationDtoRoot config) {
		rights.getList().removeIf(right -> resourceNotSelected(config, right.getResourceId(), right.isGroup()));
	}

	/**
	 * Removes unselected views. If all views should be removed, views container is
	 * removed as well.
	 */
	private void cleanViews(ConfigurationDtoRoot config) {
		// Requires the views, with both private and public views, to be present. Unselected views
		// are pruned from both lists, and an emptied list becomes null.
		if (!config.getViews().getMetadata().isSelected()) {
			config.setViews(null);
		} else {
			removeUnselected(config.getViews().getPrivateViews().getList().iterator());
			removeUnselected(config.getViews().getPublicViews().getList().iterator());
			List<ConfigurationDtoView> allViews = new ArrayList<>();
			if (!CollectionUtils.isEmpty(config.getViews().getPrivateViews().getList())) {
				allViews.addAll(config.getViews().getPrivateViews().getList());
			} else {
				config.getViews().setPrivateViews(null);
			}
			if (!CollectionUtils.isEmpty(config.getViews().getPublicViews().getList())) {
				allViews.addAll(config.getViews().getPublicViews().getList());
			} else {
				config.getViews().setPublicViews(null);
			}
			// Protections and variables are kept whole when selected and non-empty, and set to
			// null otherwise; the views container is dropped only when neither list kept a view.
			if (allViews.size() > 0) {
				for (ConfigurationDtoView view : allViews) {
					if (view.getProtections() != null) {
						if (!view.getProtections().getMetadata().isSelected()) {
							view.setProtections(null);
						} else if (CollectionUtils.isEmpty(view.getProtections().getList())) {
							view.setProtections(null);
						}
					}
					if (view.getVariables() != null) {
						if (!view.getVariables().getMetadata().isSelected()) {
							view.setVariables(null);
						} else if (CollectionUtils.isEmpty(view.getVariables().getList())) {
							view.setVariables(null);
						}
					}
				}
			} else {
				config.setViews(null);
			}
		}
	}

	/**
	 * Removal goes through the iterator, so the list must support it. Null entries are removed
	 * too, which lets callers loop over the result without null checks.
	 */
	private <T extends ConfigurationDtoConfigObject> void removeUnselected(Iterator<T> it) {
		while (it.hasNext()) {
			T obj = it.next();
			if (obj == null || !obj.getMetadata().isSelected()) {
				it.remove();
			}
		}
	}

	/**
	 * Returns true when the target container was nulled, or when no kept group matches by name or
	 * no kept user matches by user name. This is also the result for a null resource, since
	 * equals(null) is false. Group rights are cleaned before the users are pruned, so a user
	 * counts as kept only while the users and the user itself are selected.
	 */
	private boolean resourceNotSelected(ConfigurationDtoRoot config, String resource, boolean isGroup) {
		// Every call comes after cleanGroups has removed null and unselected groups, so a name
		// match in the group list is enough here.
		if (isGroup) {
			return config.getGroups() == null
					|| config.getGroups().getList().stream().noneMatch(g -> g.getName().equals(resource));

		} else {
			return config.getUsers() == null || !config.getUsers().getMetadata().isSelected()
					|| config.getUsers().getList().stream().noneMatch(
							u -> u != null && u.getMetadata().isSelected() && u.getUserName().equals(resource));
		}
	}

}
