package com.talrarex.servletapi.util;

import com.talrarex.servletapi.archive.File;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * Hands the servlets that take a document (CustomCreateProcess, CustomAddDocument,
 * CustomGetFilteredView) their input as
 * request attributes: each parameter and each text field of a multipart form as a String under its
 * name, each file of the form as a File (name, size, content) under its field's name.
 */
public class MultipartRequestFilter implements Filter
{
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		for (String name : Collections.list(request.getParameterNames()))
		{
			request.setAttribute(name, request.getParameter(name));
		}
		String contentType = request.getContentType();
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/"))
		{
			for (Part part : ((HttpServletRequest) request).getParts())
			{
				if (part.getSubmittedFileName() == null)
				{
					try (InputStream in = part.getInputStream())
					{
						request.setAttribute(part.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
					}
				}
				else
				{
					File file = new File();
					file.setFileName(part.getSubmittedFileName());
					file.setName(part.getSubmittedFileName());
					file.setSize(part.getSize());
					file.setInputStream(part.getInputStream());
					request.setAttribute(part.getName(), file);
				}
			}
		}
		chain.doFilter(request, response);
	}

	@Override
	public void init(FilterConfig filterConfig)
	{
	}

	@Override
	public void destroy()
	{
	}
}
