/*
 * Gives code that Spring does not create static access to the program's services. Most methods ask
 * SpringContext for the bean of a type, and one asks for a bean by name, so every lookup needs the
 * root context to have been set first, or SpringContext dereferences a null context.
 * getCustomService instead builds something new each time: a CustomServiceImpl over the context's
 * SessionFactory, wrapped in a proxy whose only advice is a transaction interceptor.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.support.CustomServiceImpl;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.ProcessService;

import org.hibernate.SessionFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.interceptor.MatchAlwaysTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * The program's services for code that Spring does not create: each one is the root context's
 * bean of its type.
 */
public class ServiceFactory {

	/**
	 * Each call makes a new implementation and a new proxy, which are not beans of the context,
	 * and returns the proxy for the given entity class.
	 */
	@SuppressWarnings("unchecked")
	public static <T, ID> CustomService<T, ID> getCustomService(Class<T> entityClass, Class<ID> idClass) {
		// as the program's services, each call runs in the transaction going on, else in one of its own
		ProxyFactory service = new ProxyFactory(new CustomServiceImpl<>(entityClass, SpringContext.getBean(SessionFactory.class)));
		// MatchAlwaysTransactionAttributeSource gives every method the default transaction
		// attribute, so every call through the proxy passes this interceptor.
		service.addAdvice(new TransactionInterceptor(SpringContext.getBean(PlatformTransactionManager.class),
				new MatchAlwaysTransactionAttributeSource()));
		// The cast is unchecked. ProxyFactory proxies the interfaces that the target implements,
		// so the result can be cast to those interfaces but not to CustomServiceImpl.
		return (CustomService<T, ID>) service.getProxy();
	}

	/**
	 * The getters below ask the context anew on each call and cache nothing. A type lookup throws
	 * if the context has no bean of the type, or several and none marked primary.
	 */
	public static UserService getUserService() {
		return SpringContext.getBean(UserService.class);
	}

	public static ProcessService getProcessService() {
		return SpringContext.getBean(ProcessService.class);
	}

	public static DocumentClassActionService getDocumentClassActionService() {
		return SpringContext.getBean(DocumentClassActionService.class);
	}

	public static DocumentClassService getDocumentClassService() {
		return SpringContext.getBean(DocumentClassService.class);
	}

	public static DocumentService getDocumentService() {
		return SpringContext.getBean(DocumentService.class);
	}

	public static DocumentTemplateService getDocumentTemplateService() {
		return SpringContext.getBean(DocumentTemplateService.class);
	}

	public static FileService getFileService() {
		return SpringContext.getBean(FileService.class);
	}

	public static ArchiveStorageService getArchiveStorageService() {
		return SpringContext.getBean(ArchiveStorageService.class);
	}

	public static CommentService getCommentService() {
		return SpringContext.getBean(CommentService.class);
	}

	public static ActivityService getActivityService() {
		return SpringContext.getBean(ActivityService.class);
	}

	/** The activity service that reads an activity from the engine itself. */
	public static ActivityService getSharkActivityService() {
		// Looked up by name, so this can be a different ActivityService bean from the one that
		// getActivityService returns by type. The cast throws ClassCastException if the named bean
		// is not an ActivityService.
		return (ActivityService) SpringContext.getBean("sharkActivityService");
	}

	public static ActivityDocumentService getActivityDocumentService() {
		return SpringContext.getBean(ActivityDocumentService.class);
	}

	public static SequenceService getSequenceService() {
		return SpringContext.getBean(SequenceService.class);
	}

	public static StructureService getStructureService() {
		return SpringContext.getBean(StructureService.class);
	}

	public static RoleService getRoleService() {
		return SpringContext.getBean(RoleService.class);
	}

	public static UserSettingsService getUserSettingsService() {
		return SpringContext.getBean(UserSettingsService.class);
	}

	public static SystemParameterService getSystemParameterService() {
		return SpringContext.getBean(SystemParameterService.class);
	}

	public static SubstitutionService getSubstitutionService() {
		return SpringContext.getBean(SubstitutionService.class);
	}
}
