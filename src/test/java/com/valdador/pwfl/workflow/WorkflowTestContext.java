package com.valdador.pwfl.workflow;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessTranslationTable;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.enhydra.shark.SharkEngineManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The start's data source, schema, Hibernate and transactions, as applicationContext.xml sets them,
 * over the workflow entities that the tests use; and the packages that tests upload to the engine of
 * the root context, with the processes that they start of them.
 */
@Configuration
@EnableTransactionManagement
@Import(SpringContext.class)
public class WorkflowTestContext {

	@Bean
	public DataSource dataSource() throws Exception {
		DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
		DatabasePopulatorUtils.execute(new ResourceDatabasePopulator(
				new PathMatchingResourcePatternResolver().getResources("classpath*:schema/*.sql")), dataSource);
		return dataSource;
	}

	@Bean
	public LocalSessionFactoryBean sessionFactory(DataSource dataSource) throws Exception {
		LocalSessionFactoryBean sessionFactory = new LocalSessionFactoryBean();
		sessionFactory.setDataSource(dataSource);
		sessionFactory.setAnnotatedClasses(ProcessTranslationTable.class, com.talrarex.database.ProcessTypesTable.class,
				Class.forName("com.valdador.pwfl.workflow.activity.locking.ActivityLockEntity"));
		Properties properties = new Properties();
		properties.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
		properties.setProperty("hibernate.current_session_context_class", "com.valdador.pwfl.database.SpringBoundSessionContext");
		sessionFactory.setHibernateProperties(properties);
		return sessionFactory;
	}

	@Bean
	public HibernateTransactionManager transactionManager(org.hibernate.SessionFactory sessionFactory) {
		return new HibernateTransactionManager(sessionFactory);
	}

	/** Uploads the package of the id, holding the processes, to the engine, and opens it. */
	public static void upload(String packageId, String... processes) {
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + packageId + "' Name='pkg'>"
				+ "<WorkflowProcesses>" + String.join("", processes) + "</WorkflowProcesses></Package>");
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
	}

	/** The data fields of the names, of text. */
	public static String fields(String... names) {
		String fields = "";
		for (String name : names) {
			fields += "<DataField Id='" + name + "' Name='" + name + "'><DataType><BasicType Type='STRING'/></DataType></DataField>";
		}
		return fields;
	}

	/** The data fields of the values' names: a Double value makes a FLOAT field, a Long one an INTEGER field, any other a text. */
	public static String fields(Map<String, ?> values) {
		String fields = "";
		for (Map.Entry<String, ?> value : values.entrySet()) {
			String type = value.getValue() instanceof Double ? "FLOAT" : value.getValue() instanceof Long ? "INTEGER" : "STRING";
			fields += "<DataField Id='" + value.getKey() + "' Name='" + value.getKey() + "'><DataType><BasicType Type='" + type
					+ "'/></DataType></DataField>";
		}
		return fields;
	}

	/**
	 * The process of the id with the data fields, whose activity "run" runs the tool class (none: no implementation) through the
	 * engine's Java class tool agent with the parameters in their order, and goes on to the activity "check". A parameter is the name
	 * of a field or of an engine value (transaction, processId, activityId); one written "name OUT" or "name INOUT" hands the tool's
	 * value back to its field.
	 */
	public static String toolProcess(String id, String fields, String tool, String... parameters) {
		String formals = "";
		String actuals = "";
		for (String parameter : parameters) {
			String[] nameAndMode = (parameter + " IN").split(" ");
			formals += "<FormalParameter Id='" + nameAndMode[0] + "' Mode='" + nameAndMode[1] + "'><DataType><BasicType Type='STRING'/></DataType>"
					+ "</FormalParameter>";
			actuals += "<ActualParameter>" + nameAndMode[0] + "</ActualParameter>";
		}
		String implementation = tool == null ? "<No/>" : "<Tool Id='tool' Type='APPLICATION'><ActualParameters>" + actuals + "</ActualParameters>"
				+ "<ExtendedAttributes><ExtendedAttribute Name='AppClassName' Value='" + tool + "'/></ExtendedAttributes></Tool>";
		return "<WorkflowProcess Id='" + id + "' Name='" + id + "'><DataFields>" + fields + "</DataFields>"
				+ "<Applications><Application Id='tool' Name='tool'><FormalParameters>" + formals + "</FormalParameters>"
				+ "<ExtendedAttributes><ExtendedAttribute Name='ToolAgentClass' Value='org.enhydra.shark.toolagent.JavaClassToolAgent'/>"
				+ "</ExtendedAttributes></Application></Applications><Activities><Activity Id='run' Name='run'><Implementation>" + implementation
				+ "</Implementation></Activity><Activity Id='check' Name='check'><Implementation><No/></Implementation></Activity></Activities>"
				+ "<Transitions><Transition Id='t1' From='run' To='check'/></Transitions></WorkflowProcess>";
	}

	/** Starts, as admin, a process of the definition of the id in the package of the id with "_pkg", with the values; gives its id. */
	public static String startProcess(String process, Map<String, ?> variables) {
		ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
		definition.setPackageId(process + "_pkg");
		definition.setProcessDefId(process);
		definition.setCreator("admin");
		definition.setVariables(new HashMap<>(variables));
		return ServiceFactory.getProcessService().createProcess(definition);
	}
}
